// Stands in for the reader's interface com.amazon.kindle.reader.commons.providers.BottomChromeItemProvider.
package com.amazon.kindle.reader.commons.providers;

import com.amazon.kindle.reader.commons.context.IReaderSessionContext;
import com.amazon.kindle.reader.commons.ui.BottomChromeAttributes;
import com.amazon.kindle.reader.commons.ui.ReaderChromeItem;

/**
 * Provides an item of the reader's bottom chrome (the bar shown at the bottom of the open book).
 */
public interface BottomChromeItemProvider {

    /**
     * @return the item to show in the bottom chrome
     */
    ReaderChromeItem a(IReaderSessionContext context, BottomChromeAttributes attributes);

    /**
     * Called when the reader refreshes its bottom chrome.
     */
    void update();
}
