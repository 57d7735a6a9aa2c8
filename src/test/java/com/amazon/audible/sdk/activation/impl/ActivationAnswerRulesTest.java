/*
 * Feeds text answers straight into the activation service's onDataReceived and records which
 * listener callback each one produces. The service is built with Runnable::run as its executor, so
 * listener calls happen on the test thread before onDataReceived returns, and the list can be read
 * right after the loop. Every answer used here must leave the activation file unwritten.
 */
package com.amazon.audible.sdk.activation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.audible.sdk.activation.AudibleActivationListener;
import com.amazon.audible.sdk.metrics.MetricsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActivationAnswerRulesTest {

    /** The errors that the service reports for each answer. */
    private static List<String> errorsFor(String... answers) throws Exception {
        File activationFile = new File(Files.createTempDirectory("data").toFile(), "AudibleActivation.sys");
        AudibleActivationServiceImpl service = new AudibleActivationServiceImpl(MetricsUtils.getInstance(),
                Runnable::run, null, activationFile, null, null, null, null);
        List<String> errors = new ArrayList<>();
        service.addListener(new AudibleActivationListener() {
            public void onActivated() {
                errors.add("activated");
            }

            public void onDeactivated() {
                errors.add("deactivated");
            }

            public void onError(String error) {
                errors.add(error);
            }

            public void onNetworkError() {
            }

            public void onNoNetworkConnection() {
            }
        });
        // Answers are fed one at a time and in order, so when each answer yields one callback, the
        // list index matches the answer index.
        for (String answer : answers) {
            service.onDataReceived(answer.getBytes(StandardCharsets.UTF_8), 1);
        }
        assertFalse(activationFile.exists());
        return errors;
    }

    @Test
    public void theErrorIsTheValueOfTheLastAudibleErrorKey() throws Exception {
        List<String> errors = errorsFor("(audible_error=Device activation refused)\n",
                "audible_error=First&audible_error=Too many devices&x=1",
                "x=1\naudible_error=Try again: later\n");
        // The enclosing parentheses and the trailing newline are not part of the reported message.
        assertEquals("Device activation refused", errors.get(0));
        // With two audible_error pairs joined by '&', the later value is the one reported.
        assertEquals("Too many devices", errors.get(1));
        // The value stops at the colon, so 'Try again: later' is reported as 'Try again'.
        assertEquals("Try again", errors.get(2));
    }

    @Test
    public void anAnswerWithoutErrorOrSlotsIsAnErrorWithoutMessage() throws Exception {
        List<String> errors = errorsFor("group_id=1\n");
        assertEquals(1, errors.size());
        // An answer holding only group_id still produces exactly one onError call, and its message
        // is null.
        assertEquals(null, errors.get(0));
    }
}
