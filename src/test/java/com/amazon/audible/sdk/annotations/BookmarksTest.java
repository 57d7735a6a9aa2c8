/*
 * Drives bookmark and last-position commands on one shared device that has two audiobooks added at
 * start. It checks the bookmark listing, the annotation journal and the upload counter reported by
 * the journal command. TITLE is the fixed middle of each journal line, between the ASIN and the
 * position. The device is shared and test order is not fixed, so counts are compared before and
 * after rather than read as absolutes.
 */
package com.amazon.audible.sdk.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.kindle.restricted.runtime.Device;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarksTest {
    private static final String TITLE = " (AUDI AAX_22 version 2 revision 1) at ";
    private static Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = Device.start();
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("add B00AUDIO02 AUDI Second Book");
    }

    private static int uploads() {
        String journal = device.run("journal");
        // Reads the number after 'scheduled: '. That marker is 11 characters long, so the
        // substring starts at the count itself, and trim drops the trailing whitespace.
        return Integer.parseInt(journal.substring(journal.indexOf("scheduled: ") + 11).trim());
    }

    @Test
    public void addUpdateAndRemoveAreStoredJournaledAndUploaded() {
        int uploads = uploads();
        device.run("bookmark add B00AUDIO01 5000 first");
        device.run("bookmark add B00AUDIO01 9000 second");
        device.run("bookmark update B00AUDIO01 5000 new note");
        String shown = device.run("bookmark remove B00AUDIO01 9000");

        // Only the 5000 ms bookmark remains, and it carries its updated note.
        assertTrue(shown, shown.contains("1 bookmark(s) of B00AUDIO01\nbookmark B00AUDIO01 at 5000 ms: new note"));
        String journal = device.run("journal");
        assertTrue(journal, journal.contains("AUDIBLE_BOOKMARK ADD B00AUDIO01" + TITLE + "9000 ms {note=second}"));
        // An update is journaled as a NOTE ADD over the range 5000-5000, and a removal as a
        // BOOKMARK DELETE with an empty field map.
        assertTrue(journal, journal.contains("AUDIBLE_NOTE ADD B00AUDIO01" + TITLE + "5000-5000 ms {note=new note}"));
        assertTrue(journal, journal.contains("AUDIBLE_BOOKMARK DELETE B00AUDIO01" + TITLE + "9000 ms {}"));
        // Each of the four commands above schedules exactly one upload.
        assertEquals(uploads + 4, uploads());
    }

    @Test
    public void aDeletedNoteIsRestored() {
        device.run("bookmark add B00AUDIO02 7000 kept");
        // Unlike remove, delete keeps the bookmark at its position and clears only its note.
        // Restore puts the note back, and the deletion is journaled as a NOTE DELETE.
        assertTrue(device.run("bookmark delete B00AUDIO02 7000").contains("B00AUDIO02 at 7000 ms: (no note)"));
        assertTrue(device.run("bookmark restore B00AUDIO02 7000 kept").contains("B00AUDIO02 at 7000 ms: kept"));
        assertTrue(device.run("journal").contains("AUDIBLE_NOTE DELETE B00AUDIO02"));
    }

    @Test
    public void onlyALocalLastPositionHeardIsSavedJournaledAndOpenedAt() {
        assertTrue(device.run("lph B00AUDIO01 61000").contains("last position heard for B00AUDIO01: 61000 ms"));
        // The journal line carries both the range and the current position, all 61000 here.
        assertTrue(device.run("journal").contains("LAST_PAGE_HEARD ADD B00AUDIO01" + TITLE + "61000-61000 (current 61000) ms"));
        assertTrue(device.run("load B00AUDIO01").contains("loaded First Book at 61000 ms"));
        device.run("load B00AUDIO02");
        // Loading another book in between does not change where the first one reopens.
        assertTrue(device.run("load B00AUDIO01").contains("loaded First Book at 61000 ms"));

        // Saving a REMOTE_LPH through the local-save path stores nothing and journals nothing, so
        // the lph command finds no position for that ASIN.
        AudibleAnnotationsManager.getInstance().saveLocalLph(
                new AudibleLPH("B00FOREIGN", 5000, new Date(), AnnotationType.REMOTE_LPH), true, true);
        assertEquals("no last position heard for B00FOREIGN\n", device.run("lph B00FOREIGN"));
        assertFalse(device.run("journal").contains("B00FOREIGN"));
    }
}
