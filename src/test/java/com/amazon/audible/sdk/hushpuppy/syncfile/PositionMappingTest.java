/*
 * Loads a three-line sync file into WsPositionSyncManager and checks where given positions fall
 * relative to the synced range.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile;

import static org.junit.Assert.assertEquals;

import com.amazon.audible.sdk.hushpuppy.syncfile.impl.WsPositionSyncManager;
import com.audible.hushpuppy.sync.SyncDataUtils.RangeMembership;
import com.audible.hushpuppy.sync.ThreadSafeReadAlongSyncDataProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PositionMappingTest {

    @Test
    public void theSyncedRangeHoldsBothOfItsBounds() throws Exception {
        File file = File.createTempFile("pairs", ".sync");
        // Each line is a pair. The first column runs from 100 to 900, and that column is what
        // getRangeMembership checks against.
        Files.write(file.toPath(), "100 0\n400 30000\n900 75000\n".getBytes("UTF-8"));
        IWsPositionSyncManager manager = new WsPositionSyncManager(new ThreadSafeReadAlongSyncDataProvider().loadSyncData(file));

        // 99 is before the range, 100 and 900 are within it because both bounds count, and 901 is
        // after it.
        assertEquals(RangeMembership.BEFORE, manager.getRangeMembership(99));
        assertEquals(RangeMembership.WITHIN, manager.getRangeMembership(100));
        assertEquals(RangeMembership.WITHIN, manager.getRangeMembership(900));
        assertEquals(RangeMembership.AFTER, manager.getRangeMembership(901));
    }
}
