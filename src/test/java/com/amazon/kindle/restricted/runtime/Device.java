package com.amazon.kindle.restricted.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

/**
 * Test helper: starts the program with the launcher's own start code in a folder of its own, and runs typed
 * commands, returning what they printed.
 */
public final class Device {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Launcher launcher;
    public final File root;

    private Device(File root) throws java.io.IOException {
        this.root = root;
        // Autoflush makes each println reach the buffer at once, so output() sees it without a
        // flush.
        this.launcher = Launcher.start(root, new PrintStream(buffer, true));
    }

    public static Device start() throws Exception {
        // Each device gets its own new temp folder, so its files and database don't mix with
        // another run's.
        return new Device(Files.createTempDirectory("device").toFile());
    }

    /** The Audible folder of this device. */
    public File audibleDir() {
        return new File(root, "mnt/us/audible");
    }

    /** What the start printed, then cleared. */
    public String output() {
        // ByteArrayOutputStream locks on itself, so holding that lock keeps a write from another
        // thread from landing between toString and reset and being lost.
        synchronized (buffer) {
            try {
                String s = buffer.toString("UTF-8");
                buffer.reset();
                return s;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs a typed command and returns what it printed. */
    public String run(String command) {
        // Throws away earlier output, such as background work or the start banner, so the result
        // holds only what came after this point.
        output();
        launcher.execute(command);
        return output();
    }

    /**
     * Runs a typed command again until what it prints contains the expected text, for work done on another thread.
     *
     * @return what it printed last
     */
    public String until(String command, String expected, long timeoutMillis) throws InterruptedException {
        String out = "";
        // Polls every 50 ms. Each run clears the buffer, so only the latest run's output is
        // checked. With a zero or negative timeout it never runs and fails with an empty output.
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            out = run(command);
            if (out.contains(expected)) {
                return out;
            }
        }
        throw new AssertionError(command + " never showed " + expected + ": " + out);
    }

    /** Runs a typed command and tells whether the program goes on. */
    public boolean execute(String command) {
        return launcher.execute(command);
    }
}
