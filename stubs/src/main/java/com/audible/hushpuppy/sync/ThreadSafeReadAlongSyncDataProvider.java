// Stands in for Audible's read-along sync library class com.audible.hushpuppy.sync.ThreadSafeReadAlongSyncDataProvider.
package com.audible.hushpuppy.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the sync data of sync files and keeps what it loaded, one at a time.
 * <p>
 * A sync file is plain text: one sync point a line, the ebook position and then the audiobook position in
 * milliseconds, separated by blanks. Empty lines and lines starting with '#' are skipped.
 */
public class ThreadSafeReadAlongSyncDataProvider {

    private final Map<String, Loaded> loaded = new HashMap<String, Loaded>();

    /**
     * Returns the sync data of the sync file, read again only when the file has changed since it was last read.
     *
     * @param syncFile the sync file
     * @return the sync data
     * @throws IllegalArgumentException if there is no such file or it holds no valid sync data
     */
    public synchronized ISyncData loadSyncData(final File syncFile) throws IllegalArgumentException {
        if (syncFile == null || !syncFile.isFile()) {
            log("No sync file to load: " + syncFile);
            throw new IllegalArgumentException("No sync file: " + syncFile);
        }

        final String key = syncFile.getAbsolutePath();
        final Loaded previous = loaded.get(key);
        if (previous != null && previous.lastModified == syncFile.lastModified() && previous.length == syncFile.length()) {
            return previous.data;
        }

        final SyncPoints data;
        try {
            data = read(syncFile);
        } catch (IOException | IllegalArgumentException e) {
            log("Unable to read sync file " + key + ": " + e.getMessage());
            SyncIntegration.reportFailure();
            throw new IllegalArgumentException("Unable to read sync file " + key, e);
        }
        loaded.put(key, new Loaded(syncFile.lastModified(), syncFile.length(), data));
        return data;
    }

    private static SyncPoints read(final File syncFile) throws IOException {
        final List<long[]> points = new ArrayList<long[]>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(syncFile), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final String[] parts = line.split("\\s+");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("line " + lineNumber + " is not two positions");
                }
                final long eBookPosition;
                final long audioPosition;
                try {
                    eBookPosition = Long.parseLong(parts[0]);
                    audioPosition = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("line " + lineNumber + " holds no number");
                }
                if (eBookPosition < 0 || audioPosition < 0) {
                    throw new IllegalArgumentException("line " + lineNumber + " holds a negative position");
                }
                points.add(new long[] {eBookPosition, audioPosition});
            }
        }
        if (points.isEmpty()) {
            throw new IllegalArgumentException("no sync points");
        }
        return new SyncPoints(points);
    }

    private static void log(final String message) {
        final SyncIntegration.ILogger logger = SyncIntegration.getLogger(ThreadSafeReadAlongSyncDataProvider.class);
        if (logger != null) {
            logger.warn(message);
        }
    }

    /** The sync data read from a file, with the file's time and size when it was read. */
    private static final class Loaded {
        final long lastModified;
        final long length;
        final SyncPoints data;

        Loaded(final long lastModified, final long length, final SyncPoints data) {
            this.lastModified = lastModified;
            this.length = length;
            this.data = data;
        }
    }

    /** Sync points held in ebook order and in audiobook order; each point is {ebook position, audio position}. */
    private static final class SyncPoints implements ISyncData {
        private static final int EBOOK = 0;
        private static final int AUDIO = 1;

        private final long[][] byEbook;
        private final long[][] byAudio;

        SyncPoints(final List<long[]> points) {
            byEbook = points.toArray(new long[points.size()][]);
            byAudio = byEbook.clone();
            Arrays.sort(byEbook, (a, b) -> a[EBOOK] != b[EBOOK] ? Long.compare(a[EBOOK], b[EBOOK]) : Long.compare(a[AUDIO], b[AUDIO]));
            Arrays.sort(byAudio, (a, b) -> a[AUDIO] != b[AUDIO] ? Long.compare(a[AUDIO], b[AUDIO]) : Long.compare(a[EBOOK], b[EBOOK]));
        }

        /** Finds the point at or just before the position in the given order and returns its other position. */
        private static long corresponding(final long[][] points, final int from, final int to, final long position) {
            if (position < points[0][from] || position > points[points.length - 1][from]) {
                return -1;
            }
            long result = -1;
            for (long[] point : points) {
                if (point[from] > position) {
                    break;
                }
                result = point[to];
            }
            return result;
        }

        /** Returns the lowest "to" position of the points whose "from" position lies in [low, high], or -1. */
        private static long minInRange(final long[][] points, final int from, final int to, final long low, final long high) {
            long result = -1;
            for (long[] point : points) {
                if (point[from] >= low && point[from] <= high && (result == -1 || point[to] < result)) {
                    result = point[to];
                }
            }
            return result;
        }

        @Override
        public long getCorrespondingAudioPosition(final long eBookPosition) {
            return corresponding(byEbook, EBOOK, AUDIO, eBookPosition);
        }

        @Override
        public long getCorrespondingEBookPosition(final long audioPosition) {
            return corresponding(byAudio, AUDIO, EBOOK, audioPosition);
        }

        @Override
        public long getMinAudiobookPosAfterEbookPosition(final long eBookPosition, final long maxEBookPosition) {
            return minInRange(byEbook, EBOOK, AUDIO, eBookPosition, maxEBookPosition);
        }

        @Override
        public long getMinEbookPosAfterAudiobookPosition(final long audioPosition, final long maxAudioPosition) {
            return minInRange(byAudio, AUDIO, EBOOK, audioPosition, maxAudioPosition);
        }

        @Override
        public long getMinEBookPositionWithSyncedAudio() {
            return byEbook[0][EBOOK];
        }

        @Override
        public long getMaxEBookPositionWithSyncedAudio() {
            return byEbook[byEbook.length - 1][EBOOK];
        }

        @Override
        public long getMaxSyncedAudiobookPositionWithEbook() {
            return byAudio[byAudio.length - 1][AUDIO];
        }

        @Override
        public long getFirstSyncedPosition() {
            return byEbook[0][AUDIO];
        }

        @Override
        public long getLastSyncedPosition() {
            return byEbook[byEbook.length - 1][AUDIO];
        }
    }
}
