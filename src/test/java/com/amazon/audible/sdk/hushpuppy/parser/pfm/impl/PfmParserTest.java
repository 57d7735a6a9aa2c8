/*
 * Checks PfmParser, which reads the marketplace configuration XML into device types. Each device
 * type has a download period and per-marketplace configs holding endpoint URLs. A file that cannot
 * be used as a whole yields null instead of a partial result.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmConfig;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmDeviceType;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PfmParserTest {

    private static Collection<IPfmDeviceType> parse(String xml) {
        // Wraps the XML text as UTF-8 bytes so the tests can pass inline documents.
        return new PfmParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sampleConfigurationHasTheDefaultDeviceWithUsAndUk() throws Exception {
        Collection<IPfmDeviceType> devices =
                new PfmParser().parse(new FileInputStream("stubs/web/cdn.example/1.0/hushpuppy-internationalization.xml"));
        // get throws if no device type named default exists, which fails the test.
        IPfmDeviceType device = devices.stream().filter(d -> d.getType().equals("default")).findFirst().get();
        // The sample sets a two-day period, so the expected value is 2 × 86,400,000 = 172,800,000
        // ms.
        assertEquals(TimeUnit.DAYS.toMillis(2), device.getNextDownloadMillis());
        assertEquals(2, device.getConfigCount());
        IPfmConfig us = device.getConfigs().stream().filter(c -> c.getPfm().equals("ATVPDKIKX0DER")).findFirst().get();
        assertEquals("https://www.example.com/hp/price", us.getPriceUrl().toString());
    }

    @Test
    public void malformedFilesGiveNoConfiguration() {
        // Text that is not XML, a different root element and a single unparseable endpoint URL all
        // give null for the whole file.
        assertNull(parse("not xml at all"));
        assertNull(parse("<other_root/>"));
        assertNull(parse("<hushpuppy_features><device_type type=\"default\"><pfm_config pfm=\"X\">"
                + "<end_point type=\"buy_url\" url=\"not a url\"/></pfm_config></device_type></hushpuppy_features>"));
    }

    @Test
    public void unknownDownloadUnitFallsBackToTheDefaultPeriod() {
        // A device type with attributes but no configs still parses. Because the unit fortnights
        // is unknown, the period falls back to the default and the value 3 is ignored.
        IPfmDeviceType device = parse("<hushpuppy_features><device_type type=\"default\" next_time_to_download_period=\"3\""
                + " next_time_to_download_unit=\"fortnights\"/></hushpuppy_features>").iterator().next();
        assertEquals(IPfmDeviceType.DEFAULT_CACHE_PERIOD_MILLIS, device.getNextDownloadMillis());
    }
}
