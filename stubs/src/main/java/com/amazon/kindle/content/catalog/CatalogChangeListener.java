// Stands in for the device framework's interface com.amazon.kindle.content.catalog.CatalogChangeListener.
package com.amazon.kindle.content.catalog;

/**
 * Hears the changes of the content catalog.
 */
public interface CatalogChangeListener {
    void catalogChanged(CatalogChangeEvent event);
}
