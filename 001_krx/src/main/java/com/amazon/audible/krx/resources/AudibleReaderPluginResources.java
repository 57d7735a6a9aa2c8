/*
 * Supplies the plugin's strings and button images as a resource bundle and hands out one shared
 * bundle instance. The constructor fills the inherited key/value table that the chrome button and
 * overflow menu code read by key. getResourceBundle loads the bundle by this class's own fully
 * qualified name on first use, then returns the cached copy.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.util.ResourceBundle;

public class AudibleReaderPluginResources extends KindleResourceBundle2 {

    private static ResourceBundle bundle;
    private static final String bundleName = "com.amazon.audible.krx.resources.AudibleReaderPluginResources";

    private static final String SWITCHTOLISTENING_CHROME_BUTTON_IMAGE = "/com/amazon/kindle/audiblereader/assets/headphones_default.png";
    private static final String SWITCHTOLISTENING_CHROME_BUTTON_IMAGE_PRESSED = "/com/amazon/kindle/audiblereader/assets/headphones_pressed.png";

    public AudibleReaderPluginResources() {
        CONTENTS_DEFAULT = new Object[][]{
            {"switch.to.listening", "Switch To Listening"},
            {"switchtolistening.chrome.button.text", ""},
            {"switchtolistening.chrome.button.image", createImageIcon(SWITCHTOLISTENING_CHROME_BUTTON_IMAGE) },
            {"switchtolistening.chrome.button.image.active",  createImageIcon(SWITCHTOLISTENING_CHROME_BUTTON_IMAGE_PRESSED)}

        };
    }

    public synchronized static ResourceBundle getResourceBundle() {
        // Because the method is synchronized, concurrent first callers still end up sharing a
        // single loaded bundle.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(bundleName);
        }
        return bundle;
    }


}
