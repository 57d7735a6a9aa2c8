/*
 * Retries a to-do status call a bounded number of times, sleeping between failures, and reports
 * whether any attempt returned true.
 */
package com.amazon.audible.sdk.todo.util;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.webservices.todo.ToDo;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;

public class ToDoHelper {

    private static final Log LOG = Log.getLogger(ToDoHelper.class.getSimpleName());

    private static final LogMessage reportStatusErrorMessage =
            new LogMessage("ReportStatusError", null);

    /**
     * With 10 attempts and a 500 ms pause after each failure, a call that never succeeds blocks
     * the calling thread for about 5 seconds.
     */
    static final int maxRetries = 10;

    private static final long retryDelayMillis = 500;

    /**
     * Calls the ToDo service up to maxRetries times, pausing between failed attempts.
     *
     * @return true if one of the attempts succeeded
     */
    public boolean submitWithRetry(ToDo toDo, ToDoItem item, int action,
                                   String payload) {
        int count = maxRetries;
        boolean result = false;
        while (!result && count > 0) {
            // The same item, action and payload are passed on every attempt.
            result = toDo.a(item, action, payload);
            if (result) {
                break;
            }
            // The pause follows every failure, including the last one, so a run that ends in false
            // still waits once more before returning.
            count--;
            try {
                Thread.sleep(retryDelayMillis);
            } catch (InterruptedException e) {
                LOG.error(reportStatusErrorMessage, null, e.getMessage());
            }
        }
        return result;
    }
}
