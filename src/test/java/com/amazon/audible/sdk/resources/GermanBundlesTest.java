package com.amazon.audible.sdk.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class GermanBundlesTest {

    @Test
    public void germanTextIsFoundForEveryBundleAndOthersFallBackToEnglish() {
        assertEquals("{0} \u2013 Kapitel {1}", text("com.amazon.audible.sdk.player.resources.AudiblePlayerServiceResources",
                Locale.GERMAN, "avrcp.title.format"));
        assertEquals("Zum H\u00f6rbuch wechseln", text("com.amazon.audible.krx.resources.AudibleReaderPluginResources",
                Locale.GERMAN, "switch.to.listening"));
        assertEquals("{0} \u2013 Chapter {1}", text("com.amazon.audible.sdk.player.resources.AudiblePlayerServiceResources",
                Locale.KOREAN, "avrcp.title.format"));
        assertNotNull(ResourceBundle.getBundle("com.amazon.audible.krx.resources.AudibleReaderPluginResources", Locale.GERMAN)
                .getObject("switchtolistening.chrome.button.image"));
    }

    private static String text(String bundle, Locale locale, String key) {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try {
            return ResourceBundle.getBundle(bundle, locale).getString(key);
        } finally {
            Locale.setDefault(before);
        }
    }
}
