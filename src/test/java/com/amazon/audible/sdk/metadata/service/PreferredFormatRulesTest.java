/*
 * Checks selectPreferredDownloadFormat on products built in memory. Among the formats a product
 * offers, the highest-ranked one wins. These cases imply the ranking LC_32_22050_mono, then
 * LC_64_22050_stereo, then LC_64_44100_stereo, then LC_128_44100_stereo.
 */
package com.amazon.audible.sdk.metadata.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;
import com.amazon.audible.sdk.metadata.model.ProductImpl;
import com.amazon.audible.sdk.metadata.repository.ProductMetadataRepositoryImpl;
import com.amazon.audible.sdk.metadata.service.metrics.AudibleMetadataMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.restricted.net.transfer.TransferService;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PreferredFormatRulesTest {
    /**
     * One manager is built once and shared, and the tests call only selectPreferredDownloadFormat
     * on it.
     */
    private static final AudibleMetadataManager MANAGER = new AudibleMetadataManager.Builder(new TransferService(),
            new CatalogService(), URI.create("https://api.audible.com/1.0"), new ProductMetadataRepositoryImpl(),
            null, new AudibleMetadataMetrics(MetricsUtils.getInstance())).build();

    private static String preferred(String... formats) {
        // The codecs are passed as a HashSet, so the order of the arguments cannot carry any
        // ranking. Every product built here has the ASIN B00RULES.
        PersistentProduct product = new ProductImpl.Builder().setAsin("B00RULES")
                .addAvailableCodecs(new HashSet<>(Arrays.asList(formats))).build();
        return MANAGER.selectPreferredDownloadFormat(product);
    }

    @Test
    public void theFirstOfThePreferredFormatsThatTheProductOffersWins() {
        assertEquals("LC_32_22050_mono", preferred("LC_128_44100_stereo", "LC_64_22050_stereo", "LC_32_22050_mono"));
        assertEquals("LC_64_22050_stereo", preferred("LC_128_44100_stereo", "LC_64_44100_stereo", "LC_64_22050_stereo"));
        assertEquals("LC_64_44100_stereo", preferred("LC_128_44100_stereo", "LC_64_44100_stereo"));
        assertEquals("LC_128_44100_stereo", preferred("LC_128_44100_stereo"));
    }

    @Test
    public void theCaseOfAFormatDoesNotMatter() {
        // The lowercase lc_64_22050_stereo is matched, and it is returned in the ranking's
        // uppercase spelling.
        assertEquals("LC_64_22050_stereo", preferred("lc_64_22050_stereo", "LC_128_44100_stereo"));
    }

    @Test
    public void withNoPreferredFormatTheProductsOwnIsTaken() {
        // A lone format that is outside the ranking is returned as it is.
        assertEquals("MP4_22_32", preferred("MP4_22_32"));
    }

    @Test
    public void noProductOrNoFormatGivesNoFormat() {
        assertNull(MANAGER.selectPreferredDownloadFormat(null));
        // Calling with no arguments builds a product with an empty codec set.
        assertNull(preferred());
    }
}
