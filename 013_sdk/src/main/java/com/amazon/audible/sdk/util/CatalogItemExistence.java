package com.amazon.audible.sdk.util;

import com.amazon.kindle.content.catalog.CatalogItem;

import java.util.Optional;

/**
 * Value object holding whether a title has a cloud entry and a download entry, and its catalog item if any
 */
public class CatalogItemExistence {

    private final String asin;

    private final boolean cloudEntryExists;

    private final boolean downloadEntryExists;

    /**
     * May be null; getCatalogItem wraps it in an Optional.
     */
    private final CatalogItem catalogItem;

    public CatalogItemExistence(String asin, boolean cloudEntryExists, boolean downloadEntryExists, CatalogItem catalogItem) {
        this.asin = asin;
        this.cloudEntryExists = cloudEntryExists;
        this.downloadEntryExists = downloadEntryExists;
        this.catalogItem = catalogItem;
    }

    public String getAsin() {
        return asin;
    }

    public boolean isCloudEntryExists() {
        return cloudEntryExists;
    }

    public boolean isDownloadEntryExists() {
        return downloadEntryExists;
    }

    public Optional<CatalogItem> getCatalogItem() {
        return Optional.ofNullable(catalogItem);
    }
}
