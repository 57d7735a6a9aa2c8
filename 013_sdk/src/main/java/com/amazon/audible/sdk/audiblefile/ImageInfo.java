package com.amazon.audible.sdk.audiblefile;

/**
 * Metadata for an image stored in an Audible file: its offset and size in bytes.
 */
public class ImageInfo {
    private final int offset;
    private final int size;

    public ImageInfo(final int offset, final int size) {
        this.offset = offset;
        this.size = size;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
