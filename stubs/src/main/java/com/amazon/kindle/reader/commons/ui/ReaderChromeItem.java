// Stands in for the reader's class com.amazon.kindle.reader.commons.ui.ReaderChromeItem.
package com.amazon.kindle.reader.commons.ui;

import javax.swing.JComponent;

/**
 * An item of the reader's chrome: the component shown.
 */
public class ReaderChromeItem {
    private final JComponent component;

    public ReaderChromeItem(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }
}
