// Stands in for the device framework's class com.amazon.kindle.util.lipc.helper.ScannerTarget.
package com.amazon.kindle.util.lipc.helper;

import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.restricted.runtime.AudiobookFileReader;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.util.lipc.LipcException;

import java.io.IOException;

/**
 * The LIPC target of the device's content scanner, which puts the books it finds in the catalog.
 */
public class ScannerTarget {

    /**
     * Sets a property of the scanner. "reScanFile" makes it scan one file: an audiobook file enters the catalog
     * with the ASIN and title that its header holds.
     *
     * @throws LipcException for another property, or a file that is no audiobook
     */
    public void setProperty(String name, String value) throws LipcException {
        if (!"reScanFile".equals(name)) {
            throw new LipcException(1, "no scanner property " + name);
        }
        try {
            AudiobookFileReader book = AudiobookFileReader.read(value);
            Framework.getService(CatalogService.class).addItem(book.text("asin"), "AUDI", book.text("title"), value,
                    "audio/vnd.audible.aax", false);
        } catch (IOException e) {
            throw new LipcException(2, e.getMessage());
        }
    }
}
