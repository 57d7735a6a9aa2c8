// Stands in for the reader's class com.amazon.kindle.reader.commons.ui.ActionDecorationAttributes.
package com.amazon.kindle.reader.commons.ui;

/**
 * How the reader decorates a menu item, as two flags that its action carries ("decoration_attributes"). This
 * reader draws no menu, so the flags only travel with the action.
 */
public class ActionDecorationAttributes {

    public ActionDecorationAttributes(boolean first, boolean second) {
    }
}
