package com.amazon.audible.platform.sdk.metadata.service;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;

public interface AudibleMetadataService {

    /**
     * Retrieves the persisted product matching the given ASIN.
     *
     * @param asin ASIN, a unique identifier
     * @return A PersistentProduct instance or null.
     */

    PersistentProduct getProduct(final String asin);

    /**
     * @param product PersistentProduct instance.
     * @return The path to the downloaded content of the given product.
     */
    public String getFilePath(final PersistentProduct product);

    /**
     * @param downloadedDirectory
     * @param asin
     * @param customType
     * @return The size in bytes of the given directory.
     */
    public long getSize(final String downloadedDirectory,final String asin,
            final String customType);
}
