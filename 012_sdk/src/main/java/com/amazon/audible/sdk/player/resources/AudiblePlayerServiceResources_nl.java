/*
 * Dutch text for the player service, looked up by key through the standard resource bundle
 * mechanism when the Dutch locale is chosen.
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

/**
 * Resource bundle for Audible Player SDK.
 */
@SuppressWarnings("nls")
public class AudiblePlayerServiceResources_nl extends ListResourceBundle {

    /**
     * The title pattern takes two arguments, {0} placed before the dash and {1} after the chapter
     * word, so callers must pass both when formatting it.
     */
    static final Object[][] CONTENTS = { { "avrcp.title.format",         "{0} \u2013 Hoofdstuk {1}" }, };

    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

}
