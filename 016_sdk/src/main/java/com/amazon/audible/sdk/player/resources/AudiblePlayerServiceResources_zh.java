/*
 * Chinese-locale resource bundle holding one title pattern.
 */
package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

public class AudiblePlayerServiceResources_zh extends ListResourceBundle {

    /**
     * {0} and {1} are positional placeholders that the caller fills in.
     */
    static final Object[][] CONTENTS = { { "avrcp.title.format", "{0} – 第 {1} 章" }, };

    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

}
