/*
 * Checks a freshly started device. The notification service must be running, and a dispatched
 * event must reach only listeners of its type. A last position heard set by command must be
 * written to the database file and be read back by the annotations repository as a local position.
 */
package com.amazon.kindle.restricted.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.ebook.util.thread.ThreadPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = Device.start();
        // The first output() call returns everything the start printed, which must name the
        // notification service.
        assertTrue(device.output().contains("AudibleNotificationService"));
    }

    @Test
    public void notificationReachesOnlyListenersOfItsType() throws Exception {
        AudibleNotificationService service = Framework.getService(AudibleNotificationService.class);
        List<NotificationEvent> bookmarks = new CopyOnWriteArrayList<>();
        List<NotificationEvent> ebooks = new CopyOnWriteArrayList<>();
        // The lists' add methods serve as listeners. Copy-on-write lists are used because delivery
        // may run on pool threads, as the wait below allows.
        service.addListener(bookmarks::add, EventType.BOOKMARKS_UPDATED);
        service.addListener(ebooks::add, EventType.EBOOK_STATE_CHANGE);

        NotificationEvent event = new NotificationEvent(EventType.BOOKMARKS_UPDATED, "B00BOOK");
        service.dispatchEvent(event);
        // Waits up to 5000 ms for the thread pool to go idle, so that any delivery made on it has
        // finished before the lists are checked.
        ThreadPool.getInstance().awaitIdle(5000);

        assertEquals(1, bookmarks.size());
        assertEquals(event, bookmarks.get(0));
        assertTrue(ebooks.isEmpty());
    }

    @Test
    public void lastPositionHeardIsStoredInTheAudibleDatabase() {
        String shown = device.run("lph B00LPH 61000");
        assertTrue(shown, shown.contains("event LOCAL_LPH_CHANGED B00LPH"));
        assertTrue(shown, shown.contains("last position heard for B00LPH: 61000 ms"));
        // A non-empty database file shows the position reached disk rather than staying in memory
        // only.
        assertTrue(new File(device.audibleDir(), "default.audible.db").length() > 0);

        AudibleLPH lph = AudibleAnnotationsRepository.getInstance().getLph("B00LPH", AnnotationType.LOCAL_LPH);
        assertEquals(61000, lph.getStartPosition());
        // The command sets only the local position, so no remote one may exist for the key.
        assertNull(AudibleAnnotationsRepository.getInstance().getLph("B00LPH", AnnotationType.REMOTE_LPH));
    }
}
