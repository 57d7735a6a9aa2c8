// Stands in for the reader's class com.amazon.kindle.reader.commons.ui.AbstractReaderAction.
package com.amazon.kindle.reader.commons.ui;

import javax.swing.AbstractAction;

/**
 * An action of the reader's menus, with its name and its place among the others.
 */
public abstract class AbstractReaderAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected AbstractReaderAction(String name) {
        super(name);
    }

    /**
     * @return the action's priority: the reader lists the actions of higher priority first
     */
    public abstract int getPriority();
}
