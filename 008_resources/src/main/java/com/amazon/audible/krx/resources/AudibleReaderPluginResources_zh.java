/*
 * Supplies locale-specific resources for a switch-to-listening action (a label, an empty button
 * text, and normal and pressed button images) as a key/value table that the constructor assigns to
 * the inherited CONTENTS_DEFAULT, while a static accessor loads the bundle by name once and caches
 * it.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.util.ResourceBundle;

/**
 * KRX Plugin resource loader.
 */
public class AudibleReaderPluginResources_zh extends KindleResourceBundle2 {

    private static ResourceBundle bundle;
    private static final String BUNDLE_NAME = "com.amazon.audible.krx.resources.AudibleReaderPluginResources_zh";

    /**
     * Synchronized, so racing first calls do not each load the bundle; later calls return the
     * cached instance.
     */
    public static synchronized ResourceBundle getResourceBundle()
    {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        return bundle;
    }

    public AudibleReaderPluginResources_zh() {
        // Image entries are built by createImageIcon each time an instance is constructed.
        CONTENTS_DEFAULT = new Object[][] { 
                { "switch.to.listening", "\u5207\u6362\u5230\u6536\u542c" },
                { "switchtolistening.chrome.button.text", "" }, 
                { "switchtolistening.chrome.button.image",
                        createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_default.png") },
                { "switchtolistening.chrome.button.image.active",
                        createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_pressed.png") } };
    }


}
