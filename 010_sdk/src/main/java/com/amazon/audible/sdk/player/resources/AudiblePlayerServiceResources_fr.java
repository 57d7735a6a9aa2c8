/*
 * French bundle with one key: a pattern using MessageFormat-style {0} and {1} placeholders, {1}
 * following "Chapitre".
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

public class AudiblePlayerServiceResources_fr extends ListResourceBundle {
    static final Object[][] CONTENTS = new Object[][] {
        {"avrcp.title.format", "{0} – Chapitre {1}"}
    };

    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }
}
