/*
 * Checks how BaseTransfer routes the statuses it receives to the finished and failed methods of
 * its completion callback.
 */
package com.amazon.audible.sdk.util;

import static org.junit.Assert.assertEquals;

import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BaseTransferTest {

    @Test
    public void aDoneTransferFinishesAndAFailedOneFails() {
        List<String> calls = new ArrayList<>();
        // Runnable::run as the executor runs each callback on the calling thread, so the list is
        // filled before the assertion without any waiting.
        BaseTransfer transfer = new BaseTransfer(new TransferService(), new BaseTransfer.CompletionCallback() {
            @Override
            public void onTransferFinished(TransferStatus status, Transfer t) {
                calls.add("finished " + status.getStatus());
            }

            @Override
            public void onTransferFailed(TransferStatus status, Transfer t) {
                calls.add("failed " + status.getStatus());
            }
        }, Runnable::run, "test") {
        };

        // Status 5 is sent first and must reach neither callback, as the expected list starts at
        // 8. Of the others, 8 must finish and 9, 1000 and 0 must fail, in the order they were
        // sent.
        for (int status : new int[] {5, 8, 9, 1000, 0}) {
            transfer.onTransferStatus(new TransferStatus("t", status, 0, 0, null, null, null));
        }

        assertEquals("[finished 8, failed 9, failed 1000, failed 0]", calls.toString());
    }
}
