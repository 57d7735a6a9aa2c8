package com.amazon.audible.sdk.audiblefile;

import com.amazon.ebook.util.log.Log;

public class AudibleProgressiveDownloadFile extends AudibleMetadataReaderNativeLibraryLoader {
    private static final Log LOG = Log.getLogger(AudibleProgressiveDownloadFile.class.getSimpleName());

    /**
     * A positive handle means an open native file. Zero means closed or never opened.
     */
    private int handle = 0;

    /**
     * Opens specified AAX file
     * @param fileName path to the file
     * @return true if file was opened
     */
    public boolean open(final String fileName) {
        // A second open does nothing and reports success, even when fileName names a different
        // file.
        if (handle > 0) {
            LOG.warning("File is already opened");
            return true;
        }

        // Any Throwable from the native open, including a linkage error, is swallowed. The handle
        // then stays 0 and false is returned.
        try {
            handle = openFileNative(fileName);
        }
        catch (final Throwable t) {
            // a failed open leaves the handle unset
        }
        return (handle > 0);
    }

    /**
     * Closes file if it was opened
     * @throws IllegalStateException if the file is not open
     */
    public void close() throws IllegalStateException {
        ensureOpen();

        closeFileNative(handle);
        // Resetting makes later calls fail in ensureOpen instead of passing a released handle to
        // native code.
        handle = 0;
    }

    /**
     * Checks if the file is already opened
     * @return true if open, false - otherwise
     */
    public boolean isOpen() {
        return handle > 0;
    }

    /**
     * Returns the buffered time of the file
     * @param timeout timeout passed to the native reader
     * @return total file buffered time
     * @throws IllegalStateException if the file is not open
     */
    public long getBufferedTime(long timeout) throws IllegalStateException {
        ensureOpen();
        return getFileBufferedTimeNative(handle, timeout);
    }

    /**
     * Returns total file play duration
     * @return total file play duration
     * @throws IllegalStateException if the file is not open
     */
    public long getDuration() throws IllegalStateException {
        ensureOpen();
        return getFileDurationNative(handle);
    }

    /**
     * Returns file ASIN
     * @return file ASIN
     * @throws IllegalStateException if the file is not open
     */
    public String getAsin() throws IllegalStateException {
        ensureOpen();
        return getFileAsinNative(handle);
    }

    /**
     * Returns file version
     * @return file version
     * @throws IllegalStateException if the file is not open
     */
    public String getVersion() throws IllegalStateException {
        ensureOpen();
        return getFileVersionNative(handle);
    }

    /**
     * Returns file ACR
     * @return file ACR
     * @throws IllegalStateException if the file is not open
     */
    public String getAcr() throws IllegalStateException {
        ensureOpen();
        return getFileAcrNative(handle);
    }

    /**
     * Guards every native accessor: a handle of 0 or below throws instead of reaching native code.
     */
    private void ensureOpen() throws IllegalStateException {
        if (handle <= 0) {
            LOG.error("AAX File was either not opened yet or has already been closed");
            throw new IllegalStateException("File is not opened");
        }
    }

    private static native int openFileNative(final String fileName);
    private static native void closeFileNative(final int handle);
    private static native long getFileBufferedTimeNative(final int handle, long timeout);
    private static native long getFileDurationNative(final int handle);
    private static native String getFileAsinNative(final int handle);
    private static native String getFileVersionNative(final int handle);
    private static native String getFileAcrNative(final int handle);

}
