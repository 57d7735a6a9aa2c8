package com.amazon.audible.sdk.hushpuppy.syncfile;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;

/**
 * The data of a DOWNLOAD_SYNC_FILE notification: the ebook and the audiobook whose sync file is requested.
 */
public class SyncFileDownloadEvent {

    private final String ebookAcr;

    private final String asin;

    private final String syncAcr;

    private final String customerId;

    private final String fileName;

    private final EBookFormat format;

    /**
     * Constructor
     *
     * @param ebookAcr
     *            the ebook ASIN
     * @param asin
     *            the audiobook ASIN
     * @param syncAcr
     *            the audiobook version
     * @param customerId
     *            the audiobook acr
     * @param fileName
     *            the ebook GUID
     * @param format
     *            the ebook format
     */
    public SyncFileDownloadEvent(final String ebookAcr, final String asin, final String syncAcr, final String customerId,
                                 final String fileName, final EBookFormat format) {
        this.ebookAcr = ebookAcr;
        this.asin = asin;
        this.syncAcr = syncAcr;
        this.customerId = customerId;
        this.fileName = fileName;
        this.format = format;
    }

    /**
     * @return the ebook ASIN
     */
    public String getEbookAcr() {
        return ebookAcr;
    }

    /**
     * @return the audiobook ASIN
     */
    public String getAsin() {
        return asin;
    }

    /**
     * @return the audiobook version
     */
    public String getSyncAcr() {
        return syncAcr;
    }

    /**
     * @return the audiobook acr
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * @return the ebook GUID
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the ebook format
     */
    public EBookFormat getFormat() {
        return format;
    }
}
