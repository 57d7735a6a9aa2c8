/*
 * Supplies Russian strings and icons for a listening switch as a resource bundle. The constructor
 * fills CONTENTS_DEFAULT with key/value rows, and the static getResourceBundle loads and caches
 * the bundle named by BUNDLE_NAME on first call.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.util.ResourceBundle;

/**
 * Russian resources for
 * com.amazon.audible.krx.resources.AudibleReaderPluginResources
 */
public class AudibleReaderPluginResources_ru extends KindleResourceBundle2
{
    /**
     * Despite appearances, this code is thread-safe. getResourceBundle() must be used in a
     * static/procedural, not object-oriented, way.
     */
    public static synchronized ResourceBundle getResourceBundle()
    {
        // The method is static synchronized, so concurrent first calls take this check one at a
        // time and only one load runs.
        if (resourceBundle == null)
        {
            resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        return resourceBundle;
    }
    private static ResourceBundle resourceBundle;

    public AudibleReaderPluginResources_ru()
    {
        // The text key maps to an empty string, while the image keys hold icons built from
        // classpath paths.
        CONTENTS_DEFAULT = new Object[][]
        {
            {"switch.to.listening", "Переключиться на прослушивание"},
            {"switchtolistening.chrome.button.text", ""},
            {"switchtolistening.chrome.button.image", createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_default.png")},
            {"switchtolistening.chrome.button.image.active", createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_pressed.png")},
        };
    }

    private static final String BUNDLE_NAME = "com.amazon.audible.krx.resources.AudibleReaderPluginResources_ru";
}
