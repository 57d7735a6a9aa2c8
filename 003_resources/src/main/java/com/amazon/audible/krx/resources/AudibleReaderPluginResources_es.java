/*
 * Spanish localized resources for the reader plugin, giving label text and headphone button icons
 * by key, plus a lazily loaded shared ResourceBundle looked up by this class's own name.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.util.ResourceBundle;

public class AudibleReaderPluginResources_es extends KindleResourceBundle2 {

    private static final String BUNDLE_NAME = "com.amazon.audible.krx.resources.AudibleReaderPluginResources_es";

    private static ResourceBundle bundle;

    /**
     * Synchronized so concurrent first calls load the bundle once; later calls return the cached
     * instance.
     */
    public static synchronized ResourceBundle getResourceBundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        return bundle;
    }

    public AudibleReaderPluginResources_es() {
        super();
        // Replaces the inherited default contents table; each constructor call builds new icon
        // objects from the classpath image paths.
        CONTENTS_DEFAULT = new Object[][] {
                {"switch.to.listening", "Cambiar a narración"},
                {"switchtolistening.chrome.button.text", ""},
                {"switchtolistening.chrome.button.image",
                        createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_default.png")},
                {"switchtolistening.chrome.button.image.active",
                        createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_pressed.png")}
        };
    }
}
