// Stands in for the reader's class com.amazon.kindle.reader.commons.ui.ReaderOverflowMenuAction.
package com.amazon.kindle.reader.commons.ui;

/**
 * An item of the overflow menu of the open book.
 */
public abstract class ReaderOverflowMenuAction extends AbstractReaderAction {
    private static final long serialVersionUID = 1L;

    protected ReaderOverflowMenuAction(String name) {
        super(name);
    }
}
