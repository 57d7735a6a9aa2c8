/*
 * Portuguese ListResourceBundle with one entry: a two-argument pattern, {0} before the dash and
 * {1} after the word Capítulo.
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

public class AudiblePlayerServiceResources_pt extends ListResourceBundle {
    static final Object[][] CONTENTS = new Object[][] {
            { "avrcp.title.format", "{0} – Capítulo {1}" }
    };

    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }
}
