// Stands in for the device framework's class com.amazon.kindle.agui.util.AccessibleUtils.
package com.amazon.kindle.agui.util;

import javax.swing.JComponent;

/**
 * The screen reader's data of a component (its role, its spoken label), kept on the component.
 */
public final class AccessibleUtils {
    private AccessibleUtils() {
    }

    /**
     * Adds an entry (e.g. "aria-label") to the accessibility data of the component.
     */
    public static void addAccessDataEntry(JComponent component, String key, String value) {
        component.putClientProperty(key, value);
    }
}
