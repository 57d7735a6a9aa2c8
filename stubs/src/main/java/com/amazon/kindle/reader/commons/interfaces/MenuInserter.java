// Stands in for the reader's interface com.amazon.kindle.reader.commons.interfaces.MenuInserter.
package com.amazon.kindle.reader.commons.interfaces;

import com.amazon.kindle.reader.commons.context.IReaderSessionContext;
import com.amazon.kindle.reader.commons.ui.AbstractReaderAction;

/**
 * Adds items to the reader's menus.
 *
 * @param <T> the kind of menu item
 */
public interface MenuInserter<T extends AbstractReaderAction> {

    /**
     * @return the items to put in the overflow menu of the open book
     */
    T[] a(IReaderSessionContext context);

    /**
     * @return the inserter's items as reader actions
     */
    AbstractReaderAction[] b(IReaderSessionContext context);
}
