/*
 * Supplies the Spanish-locale text for the single key avrcp.title.format, a pattern with two
 * indexed placeholders, {0} and {1}.
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

public class AudiblePlayerServiceResources_es extends ListResourceBundle{
    final static Object[][] CONTENTS = {
            { "avrcp.title.format", "{0} – Capítulo {1}" }
    };
    public Object[][] getContents() {
        return CONTENTS;
    }
}
