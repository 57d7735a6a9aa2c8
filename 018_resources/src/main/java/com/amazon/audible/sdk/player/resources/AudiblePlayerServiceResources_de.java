/*
 * German localized text for the player service, mapping one key to a title pattern with two
 * numbered placeholders.
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

/**
 * Audible Player Service customer-visible localized text.
 */
public class AudiblePlayerServiceResources_de extends ListResourceBundle
{
    static final Object[][] CONTENTS =
    {
        { "avrcp.title.format", "{0} \u2013 Kapitel {1}" }
    };

    public Object[][] getContents()
    {
        // ListResourceBundle reads these key-value pairs to build its lookup.
        return AudiblePlayerServiceResources_de.CONTENTS;
    }
}
