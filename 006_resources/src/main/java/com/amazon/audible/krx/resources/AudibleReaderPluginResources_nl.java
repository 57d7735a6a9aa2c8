/*
 * Supplies Dutch text and headphone button images for a switch-to-listening control, and shares
 * one lazily loaded ResourceBundle found by this class's own name.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.util.ResourceBundle;

/**
 * Audible Resoures for Dutch
 */
public class AudibleReaderPluginResources_nl extends KindleResourceBundle2
{

    /**
     * Bundle name
     */
    private static final String BUNDLE_NAME =
            "com.amazon.audible.krx.resources.AudibleReaderPluginResources_nl";

    /**
     * Resouce bundle instance
     */
    private static ResourceBundle resourceBundle;

    /**
     * Get the resource bundle
     */
    public static synchronized ResourceBundle getResourceBundle()
    {
        // The static method is synchronized, so the first caller loads the bundle and every later
        // caller gets that same instance.
        if (resourceBundle == null)
        {
            // If getBundle throws MissingResourceException, the field stays null and the next call
            // tries again.
            resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        return resourceBundle;
    }

    /**
     * Class constructor
     */
    public AudibleReaderPluginResources_nl()
    {
        // Each row pairs a key with its value; the image rows hold objects built by
        // createImageIcon from classpath paths, not strings.
        CONTENTS_DEFAULT = new Object[][] { 
                { "switch.to.listening", "Overschakelen op Luisteren" },
                { "switchtolistening.chrome.button.text", "" },
                { "switchtolistening.chrome.button.image",  
                  createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_default.png") }, 
                { "switchtolistening.chrome.button.image.active",   
                  createImageIcon("/com/amazon/kindle/audiblereader/assets/headphones_pressed.png") },
        };
    }
}
