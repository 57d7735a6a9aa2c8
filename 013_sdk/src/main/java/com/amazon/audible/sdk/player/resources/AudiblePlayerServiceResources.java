/*
 * Supplies one localized string, keyed avrcp.title.format, whose {0} and {1} placeholders take two
 * values joined by an en dash and the word Chapter.
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

/**
 * Audible Player logic's resource bundle
 */
public class AudiblePlayerServiceResources extends ListResourceBundle {

    static final Object[][] contents = new Object[][]{
            {"avrcp.title.format", "{0} \u2013 Chapter {1}"},
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
