// Stands in for the reader's class com.amazon.kindle.reader.commons.ui.BottomChromeAttributes.
package com.amazon.kindle.reader.commons.ui;

import java.awt.Dimension;

/**
 * What the reader's bottom chrome gives its items: the size of an item.
 */
public class BottomChromeAttributes {
    private final Dimension itemSize;

    public BottomChromeAttributes(Dimension itemSize) {
        this.itemSize = itemSize;
    }

    /**
     * @return the size of an item of the bottom chrome
     */
    public Dimension csa() {
        return itemSize;
    }
}
