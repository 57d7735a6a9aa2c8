// Stands in for the device framework's interface com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler.
package com.amazon.kindle.restricted.net.transfer;

import com.amazon.kindle.content.catalog.CatalogItem;

/**
 * Downloads the content of a catalog item (of the types it is registered for) when the user asks for it, e.g. an
 * archived book chosen in the library.
 */
public interface ContentDownloadHandler {
    /**
     * Starts the download of the item's content.
     *
     * @return true if the download was started
     */
    boolean a(CatalogItem item, int priority);

    /**
     * @return the priority to download the item with
     */
    int b(CatalogItem item);
}
