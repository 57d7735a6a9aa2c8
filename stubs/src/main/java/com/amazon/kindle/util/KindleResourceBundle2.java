// Stands in for the device framework's class com.amazon.kindle.util.KindleResourceBundle2.
package com.amazon.kindle.util;

import java.net.URL;
import java.util.ListResourceBundle;

import javax.swing.ImageIcon;

/**
 * A list resource bundle whose subclasses fill {@link #CONTENTS_DEFAULT}, with images from the class path.
 */
public abstract class KindleResourceBundle2 extends ListResourceBundle {
    protected Object[][] CONTENTS_DEFAULT = new Object[0][];

    @Override
    protected Object[][] getContents() {
        return CONTENTS_DEFAULT;
    }

    /**
     * @return the image at the class path location, or null if there is none
     */
    protected ImageIcon createImageIcon(String path) {
        URL url = getClass().getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
