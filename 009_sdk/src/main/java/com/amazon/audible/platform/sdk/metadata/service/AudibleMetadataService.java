package com.amazon.audible.platform.sdk.metadata.service;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;

/**
 * getPersistentProduct may return null, so check it before passing the result to
 * selectPreferredDownloadFormat, which can also return null.
 */
public interface AudibleMetadataService {

    /**
     * Retrieves the persisted product matching the given ASIN.
     *
     * @param asin ASIN, a unique identifier
     * @return A PersistentProduct instance or null.
     */

    PersistentProduct getPersistentProduct(final String asin);

    /**
     * @param product PersistentProduct instance.
     * @return The preferred download format of the given product, or null if it has none.
     */
    public String selectPreferredDownloadFormat(final PersistentProduct product);

    /**
     * @param audibleAsin
     * @param ebookAsin the companion ebook's ASIN, or null to look it up
     * @param audibleFilePath
     * @return The size in bytes of the audiobook's file plus its sync file.
     */
    public long getAudibleContentSize(final String audibleAsin, final String ebookAsin,
            final String audibleFilePath);
}
