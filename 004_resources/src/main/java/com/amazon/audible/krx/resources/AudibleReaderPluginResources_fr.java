/*
 * Supplies French text and headphone button images for switching from reading to listening, kept
 * as key–value pairs in the inherited CONTENTS_DEFAULT table, and lazily loads one shared
 * ResourceBundle by this class's name.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.util.ResourceBundle;

public class AudibleReaderPluginResources_fr extends KindleResourceBundle2 {
    private static final String BUNDLE_NAME = "com.amazon.audible.krx.resources.AudibleReaderPluginResources_fr";
    private static ResourceBundle bundle;

    /**
     * Synchronized so concurrent first callers load the bundle only once; later calls return the
     * cached instance.
     */
    public static synchronized java.util.ResourceBundle getResourceBundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("com.amazon.audible.krx.resources.AudibleReaderPluginResources_fr");
        }
        return bundle;
    }

    public AudibleReaderPluginResources_fr() {
        // The chrome button text maps to an empty string, while separate image keys give its
        // default and pressed headphone icons.
        this.CONTENTS_DEFAULT = new Object[][]{new Object[]{"switch.to.listening", "Changer pour écouter"}, new Object[]{"switchtolistening.chrome.button.text", ""}, new Object[]{"switchtolistening.chrome.button.image", createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_default.png")}, new Object[]{"switchtolistening.chrome.button.image.active", createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_pressed.png")}};
    }
}
