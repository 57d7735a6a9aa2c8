/*
 * Sends legacy AUDI to-do items through the device and checks their effects. A DOWNLOAD item
 * fetches the book, adds it to the catalog and leaves it playable. A REMOVE item deletes the file,
 * its positions and its bookmarks, unloads it from the player, and still lets it be downloaded
 * again.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class AudiobookDownloadToDoTest {
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
    }

    private static String download(String asin, String title) {
        // Builds the DOWNLOAD item's JSON by joining strings, so the ASIN and title go in exactly
        // as given.
        return device.run("todo legacy.download.audi {\"action\":\"DOWNLOAD\",\"key\":\"" + asin
                + "\",\"type\":\"AUDI\",\"title\":\"" + title + "\"}");
    }

    @Test
    public void aDownloadItemBringsThePlayableBook() {
        String shown = download("B00AUDIO01", "First Book");

        assertTrue(shown, shown.contains("event PROGRESSIVE_DOWNLOAD B00AUDIO01 audio to "));
        assertTrue(shown, shown.contains("event AUDIOBOOK_DOWNLOAD_COMPLETE B00AUDIO01"));
        assertTrue(shown, shown.contains("header bar Audible ToDoHandler: Item Downloaded"));
        assertTrue(shown, shown.contains("todo todo-1 status 1 success"));
        // The stored file name is the title with its space replaced by an underscore, followed by
        // the ASIN: First_Book_B00AUDIO01.aax.
        assertTrue(new File(device.audibleDir(), "First_Book_B00AUDIO01.aax").isFile());
        assertTrue(device.run("catalog").contains("cdeKey=B00AUDIO01, cdeType=AUDI, title=First Book, location="));
        assertTrue(device.run("load B00AUDIO01").contains("loaded First Book"));
        assertTrue(device.run("play").contains(", playing,"));
    }

    @Test
    public void aRemoveItemDeletesTheBookItsPositionsAndBookmarksAndClosesItInThePlayer() {
        download("B00AUDIO02", "Second Book");
        device.run("lph B00AUDIO02 3000");
        device.run("bookmark add B00AUDIO02 2000 mine");
        // The position, bookmark and loaded player give the removal something to clear in each
        // place.
        device.run("load B00AUDIO02");

        String shown = device.run("todo legacy.remove.audi "
                + "{\"action\":\"REMOVE\",\"key\":\"B00AUDIO02\",\"type\":\"AUDI\"}");

        assertTrue(shown, shown.contains("status 1 contentRemovedSuccess"));
        assertFalse(new File(device.audibleDir(), "Second_Book_B00AUDIO02.aax").exists());
        assertTrue(device.run("lph B00AUDIO02").contains("no last position heard for B00AUDIO02"));
        assertTrue(device.run("bookmarks B00AUDIO02").contains("0 bookmark(s) of B00AUDIO02"));
        assertTrue(device.run("status").contains("player: no audiobook loaded"));
        assertFalse(device.run("catalog").contains("B00AUDIO02.aax"));
        // Downloading again after the removal completes, so the removal left nothing behind that
        // blocks a new download.
        assertTrue(download("B00AUDIO02", "Second Book").contains("event AUDIOBOOK_DOWNLOAD_COMPLETE B00AUDIO02"));
    }
}
