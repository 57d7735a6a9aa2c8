package com.amazon.audible.sdk.audiblefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AudibleMetadataHelperTest {

    @Test
    public void theSampleBookIsReadThroughTheNativeLibrary() {
        AudibleFileMetadata book = AudibleMetadataHelper.getAudibleFileMetadata("stubs/web/audible-files/B00AUDIO01.aax");
        assertEquals("First Book", book.getTitle());
        assertEquals(1800000, book.getDuration());
        assertEquals(4, book.getChapterCount());
        assertEquals(540000, book.getChapter(1).getDuration());
        assertEquals(420000, book.getChapter(3).getDuration());
        assertEquals(2, book.getChapterIndex(1000000));
        assertTrue(book.isComplete());
    }

    @Test(expected = AudibleMetaException.class)
    public void anUnreadableFileIsReportedAsAudibleMetaException() throws Exception {
        File file = File.createTempFile("B00BROKEN1", ".aax");
        file.deleteOnExit();
        Files.write(file.toPath(), "not an audiobook\n".getBytes("UTF-8"));
        AudibleMetadataHelper.getAudibleFileMetadata(file.getPath());
    }
}
