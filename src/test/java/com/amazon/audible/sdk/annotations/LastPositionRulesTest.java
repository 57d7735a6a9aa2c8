/*
 * Checks how a start position is picked from a local and a remote last-position record, and that
 * the repository refuses a bookmark type when asked for a last position.
 */
package com.amazon.audible.sdk.annotations;

import static org.junit.Assert.assertEquals;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.AnnotationsRepoException;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.util.AudibleSdkUtil;

import java.util.Date;

import org.junit.Test;

public class LastPositionRulesTest {

    /**
     * Builds a record for one fixed ASIN; the Date built from time is what decides which record
     * wins.
     */
    private static AudibleLPH lph(long position, long time, AnnotationType type) {
        return new AudibleLPH("B00RULES", position, new Date(time), type);
    }

    @Test
    public void theNewerOfTheLocalAndRemotePositionWins() {
        AudibleLPH local = lph(1000, 2000, AnnotationType.LOCAL_LPH);
        AudibleLPH remote = lph(5000, 1000, AnnotationType.REMOTE_LPH);
        // With no record the start is 0; with only one record, its position is used.
        assertEquals(0, AudibleSdkUtil.resolveStartPosition("B00RULES", null, null));
        assertEquals(1000, AudibleSdkUtil.resolveStartPosition("B00RULES", local, null));
        assertEquals(5000, AudibleSdkUtil.resolveStartPosition("B00RULES", null, remote));
        // A local record dated 2000 beats a remote one dated 1000, giving 1000; a remote record
        // dated 3000 beats the local one, giving 7000.
        assertEquals(1000, AudibleSdkUtil.resolveStartPosition("B00RULES", local, remote));
        assertEquals(7000, AudibleSdkUtil.resolveStartPosition("B00RULES", local, lph(7000, 3000, AnnotationType.REMOTE_LPH)));
    }

    @Test(expected = AnnotationsRepoException.class)
    public void aBookmarkIsNoLastPositionHeard() {
        // Asking for the BOOKMARK type throws AnnotationsRepoException instead of returning a
        // record.
        AudibleAnnotationsRepository.getInstance().getLph("B00RULES", AnnotationType.BOOKMARK);
    }
}
