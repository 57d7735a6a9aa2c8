// Stands in for the device's native library libaudioMetadataReaderE.so (Audible's reader of audiobook files):
// the JNI stand-in, stubs/src/main/c/audioMetadataReaderE.c, calls this plain reader of the stand-in audiobook files.
package com.amazon.kindle.restricted.runtime;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a stand-in audiobook file, a plain text form of an AAX file. Its first line is {@value #FIRST_LINE}; then
 * one "key=value" line for each field of its header: asin, title, author, narrator, provider, published (a year),
 * description, publisher, genre, language, series, edition, sku, version, acr, and the numbers codec, format,
 * samplerate, bitrate, duration (ms) and chapters (the chapters' start offsets in ms, comma-separated). The audio
 * follows: one "audio=MS" line for each stretch of audio, MS being the position that the audio reaches.
 * A file still downloading holds the lines up to where its download got: its audio reaches the last whole
 * "audio=" line, and it can be read once its header is whole, that is once an audio line follows it.
 */
public final class AudiobookFileReader {
    static final String FIRST_LINE = "AUDIBLE STAND-IN AUDIOBOOK 1";
    private static final String[] NUMBERS = { "codec", "format", "samplerate", "bitrate", "duration" };

    private static final Map<Integer, AudiobookFileReader> OPENED = new HashMap<>();
    private static int lastHandle;

    private final File file;
    private final Map<String, String> header = new HashMap<>();
    private int reached;

    private AudiobookFileReader(File file) throws IOException {
        this.file = file;
        read();
    }

    /**
     * Reads a file's header and how far its audio reaches.
     *
     * @throws IOException when the file can't be read or is not a whole stand-in audiobook header
     */
    public static AudiobookFileReader read(String fileName) throws IOException {
        return new AudiobookFileReader(new File(fileName));
    }

    /**
     * Opens a file that may still be downloading, as the native library's handle does.
     *
     * @return the handle of the open file, 0 when it can't be read (yet)
     */
    public static synchronized int open(String fileName) {
        try {
            AudiobookFileReader reader = read(fileName);
            OPENED.put(++lastHandle, reader);
            return lastHandle;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void close(int handle) {
        OPENED.remove(handle);
    }

    /**
     * @return the reader of an open file
     * @throws IllegalStateException when the handle is not that of an open file
     */
    public static synchronized AudiobookFileReader opened(int handle) {
        AudiobookFileReader reader = OPENED.get(handle);
        if (reader == null) {
            throw new IllegalStateException("no open audiobook file has the handle " + handle);
        }
        return reader;
    }

    /** @return a header field, null when the file has none */
    public String text(String key) {
        return header.get(key);
    }

    /** @return a number of the header, 0 when the file has none */
    public int number(String key) {
        String value = header.get(key);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** @return the chapters' start offsets in ms */
    public int[] chapters() {
        String value = header.get("chapters");
        if (value == null || value.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = value.split(",");
        int[] offsets = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            offsets[i] = Integer.parseInt(parts[i].trim());
        }
        return offsets;
    }

    /** @return the position in ms that the audio read reaches */
    public int reached() {
        return reached;
    }

    /** @return the position in ms that the audio now in the file reaches, read again from the file */
    public synchronized int buffered() {
        try {
            read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return reached;
    }

    private void read() throws IOException {
        if (!file.isFile()) {
            throw new IOException(file + " is not a file");
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // only whole lines count: a download may have cut the last one
        String[] lines = content.substring(0, content.lastIndexOf('\n') + 1).split("\r?\n");
        if (!FIRST_LINE.equals(lines[0])) {
            throw new IOException(file + " is not a stand-in audiobook file");
        }
        boolean audio = false;
        try {
            for (int i = 1; i < lines.length; i++) {
                int equals = lines[i].indexOf('=');
                String key = equals < 0 ? "" : lines[i].substring(0, equals).trim();
                if (key.equals("audio")) {
                    reached = Integer.parseInt(lines[i].substring(equals + 1).trim());
                    audio = true;
                } else if (!audio && equals > 0) {
                    header.put(key, lines[i].substring(equals + 1).trim());
                }
            }
            for (String key : NUMBERS) {
                number(key);
            }
            chapters();
        } catch (NumberFormatException e) {
            throw new IOException(file + ": not a number: " + e.getMessage());
        }
        if (!audio || header.get("asin") == null || header.get("duration") == null) {
            throw new IOException(file + " has no whole header");
        }
    }
}
