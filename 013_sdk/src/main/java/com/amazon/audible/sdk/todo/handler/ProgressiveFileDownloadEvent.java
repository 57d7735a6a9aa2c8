/*
 * An immutable carrier for one download progress report: the ASIN, the local path, the source URL,
 * a hash, downloaded and total byte counts, and a start and end offset.
 */
package com.amazon.audible.sdk.todo.handler;

/**
 * Wrapper that can be used for download progress reporting.
 */
public class ProgressiveFileDownloadEvent {

    private final String asin;
    private final String filePath;
    private final String downloadUrl;
    private final String fileHash;
    private final long downloadedBytes;
    private final long totalBytes;
    private final long startOffset;
    private final long endOffset;

    /**
     * Stores every value exactly as given, with no checks. Consumers cannot assume that
     * downloadedBytes is at most totalBytes, or that startOffset is not after endOffset.
     */
    public ProgressiveFileDownloadEvent(final String asin, final String filePath, final String downloadUrl,
            final String fileHash, final long downloadedBytes, final long totalBytes, long startOffset, long endOffset) {
        super();
        this.asin = asin;
        this.filePath = filePath;
        this.downloadUrl = downloadUrl;
        this.fileHash = fileHash;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * @return the asin
     */
    public String getAsin() {
        return asin;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @return the fileHash
     */
    public String getFileHash() {
        return fileHash;
    }

    /**
     * @return number of downloaded bytes
     */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * @return total number of bytes to download
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns the start offset exactly as passed to the constructor.
     */
    public long getStartOffset() {
        return startOffset;
    }

    /**
     * Returns the end offset exactly as passed to the constructor.
     */
    public long getEndOffset() {
        return endOffset;
    }

}
