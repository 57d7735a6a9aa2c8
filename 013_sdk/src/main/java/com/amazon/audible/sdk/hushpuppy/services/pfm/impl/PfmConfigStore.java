/*
 * Persists marketplace endpoint settings and download bookkeeping as string key-value pairs in a
 * DynamicConfigService, and reads them back in typed form. Per-marketplace URLs live under a key
 * prefix followed by the marketplace id. The supported ids are kept as one comma-joined list, and
 * the etag and download times sit under fixed keys. saveDeviceTypes fills the URL keys and the
 * list; getEndpoints only works after that list exists, because it checks membership through
 * isMarketplaceSupported. Missing time values come back as Long.MIN_VALUE rather than zero.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IMarketplaceEndpoints;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmConfig;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmDeviceType;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.impl.MarketplaceEndpoints;
import com.amazon.ebook.pl.service.DynamicConfigService;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

class PfmConfigStore {
    private final static Log log = Log.getLogger(PfmConfigStore.class.getSimpleName());

    /**
     * Each prefix is completed with a marketplace id, so one id yields four keys, one per endpoint
     * URL; saveDeviceTypes writes them and getEndpoints reads them back.
     */
    private final static String BUY_URL_PREFIX = "audible.buy.url.";
    private final static String PRICE_URL_PREFIX = "audible.price.url.";
    private final static String COMPANION_FULL_URL_PREFIX = "audible.companion.mapping.full.url.";
    private final static String COMPANION_PARTIAL_URL_PREFIX = "audible.companion.mapping.partial.url.";
    private final static String PREFERRED_MARKETPLACES_KEY = "audible.preferred.marketplaces";
    private final static String ETAG_KEY = "audible.pfm.etag";
    private final static String LAST_DOWNLOAD_TIME_KEY = "audible.pfm.last.download.time";
    private final static String NEXT_DOWNLOAD_TIME_KEY = "audible.pfm.next.time.to.download";

    private final static LogMessage ENDPOINTS_FAILED_LOG = new LogMessage("getEndPointsFailed",new String[]{"error"});
    private final static LogMessage ENDPOINT_SUCCESS_LOG = new LogMessage("EndPointSuccess",new String[]{"message"});
    private final static String LIST_SEPARATOR = ",";

    private final DynamicConfigService dynamicConfigService;

    public PfmConfigStore(DynamicConfigService dynamicConfigService) {
        this.dynamicConfigService = dynamicConfigService;
    }

    /**
     * Returns null for an empty id, for an id not in the stored list, or for any stored value that
     * does not parse as a URL; if no list is stored at all, the exception from
     * isMarketplaceSupported propagates instead of null.
     */
    public IMarketplaceEndpoints getEndpoints(final String marketplaceId) throws WSMarketPlaceNotFoundException {
        if (StringUtils.isNullOrEmpty(marketplaceId) ||
                !isMarketplaceSupported(marketplaceId)) {
            log.logError(ENDPOINTS_FAILED_LOG,new String[]{"Unsupported marketplace"}, marketplaceId);
            return null;
        }
        try {
            URL companionFullMappingUrl = new URL(dynamicConfigService.getDynamicConfigValue(COMPANION_FULL_URL_PREFIX + marketplaceId));
            URL companionPartialMappingUrl = new URL(dynamicConfigService.getDynamicConfigValue(COMPANION_PARTIAL_URL_PREFIX + marketplaceId));
            URL priceUrl = new URL(dynamicConfigService.getDynamicConfigValue(PRICE_URL_PREFIX + marketplaceId));
            URL buyUrl = new URL(dynamicConfigService.getDynamicConfigValue(BUY_URL_PREFIX + marketplaceId));

            return new MarketplaceEndpoints(companionFullMappingUrl, companionPartialMappingUrl, priceUrl, buyUrl);
        } catch (MalformedURLException e) {
            log.logError(ENDPOINTS_FAILED_LOG,new String[]{e.getMessage()}, null);
            return null;
        }
    }

    /**
     * Only the first device whose type equals "default" is written; a collection with no such
     * device stores nothing and does not throw.
     */
    public void saveDeviceTypes(final Collection<IPfmDeviceType> devices) throws IllegalArgumentException {
        if (devices == null || devices.isEmpty()) {
            throw new IllegalArgumentException("pfm device types cannot be null or empty");
        }

        //only the first default device in the list is stored
        Iterator<IPfmDeviceType> deviceTypeIterator = devices.iterator();
        while (deviceTypeIterator.hasNext()) {
            IPfmDeviceType device = deviceTypeIterator.next();
            if (!device.getType().equals("default")) {
                //look only for default
                continue;
            }
            ArrayList<String> marketplaces = new ArrayList<String>();
            Iterator<IPfmConfig> iterator = device.getConfigs().iterator();
            while (iterator.hasNext()) {
                IPfmConfig config = iterator.next();
                // The pfm value is both the key suffix and the list entry, e.g. configs with pfm
                // values A and B store eight URL keys and the list "A,B".
                marketplaces.add(config.getPfm());

                dynamicConfigService.setDynamicConfigValue(COMPANION_FULL_URL_PREFIX + config.getPfm(),
                        config.getFullCompanionMappingUrl().toString());
                dynamicConfigService.setDynamicConfigValue(COMPANION_PARTIAL_URL_PREFIX + config.getPfm(),
                        config.getPartialCompanionMappingUrl().toString());
                dynamicConfigService.setDynamicConfigValue(PRICE_URL_PREFIX + config.getPfm(),
                        config.getPriceUrl().toString());
                dynamicConfigService.setDynamicConfigValue(BUY_URL_PREFIX + config.getPfm(),
                        config.getBuyUrl().toString());
            }
            // The list is replaced, not merged, and the next-download value is stored as the
            // decimal string of getNextDownloadMillis.
            dynamicConfigService.setDynamicConfigValue(PREFERRED_MARKETPLACES_KEY, String.join(LIST_SEPARATOR, marketplaces));
            dynamicConfigService.setDynamicConfigValue(NEXT_DOWNLOAD_TIME_KEY, String.valueOf(device.getNextDownloadMillis()));

            log.logEvent(ENDPOINT_SUCCESS_LOG);
            //available, break
            break;
        }
    }

    /**
     * Splits the stored value on commas, so "A,B" gives [A, B]; the result is a fixed-size list
     * from Arrays.asList, while null or empty storage gives an empty immutable list.
     */
    public Collection<String> getPreferredMarketplaces() {
        String marketplaces = dynamicConfigService.getDynamicConfigValue(PREFERRED_MARKETPLACES_KEY);
        if (StringUtils.isNullOrEmpty(marketplaces)) {
            return Collections.emptyList();
        }
        return Arrays.asList(marketplaces.split(LIST_SEPARATOR));
    }

    public boolean isMarketplaceSupported(final String marketplaceId) throws WSMarketPlaceNotFoundException {
        // An empty list means saveDeviceTypes has not stored one yet; this is reported by throwing
        // rather than by returning false.
        if (getPreferredMarketplaces().isEmpty()) { //check if list could not be loaded
            throw new WSMarketPlaceNotFoundException("Unable to find pfm marketpalce in list");
        }
        return getPreferredMarketplaces().contains(marketplaceId);
    }

    /**
     * Long.MIN_VALUE marks a value never stored; a non-numeric stored string makes Long.valueOf
     * throw NumberFormatException.
     */
    public long getNextDownloadTime() {
        String nextTime = dynamicConfigService.getDynamicConfigValue(NEXT_DOWNLOAD_TIME_KEY);
        if (StringUtils.isNullOrEmpty(nextTime)) {
            return Long.MIN_VALUE;
        }
        return Long.valueOf(nextTime);
    }

    /**
     * A null or empty etag is ignored, so the previously stored etag stays; the etag and
     * last-download accessors synchronize on this store instance.
     */
    public synchronized void setEtag(final String etag) {
        if (!StringUtils.isNullOrEmpty(etag)) {
            dynamicConfigService.setDynamicConfigValue(ETAG_KEY, etag);
        }
    }

    public synchronized String getEtag() {
        return dynamicConfigService.getDynamicConfigValue(ETAG_KEY);
    }

    public synchronized void setLastDownloadTime(final long lastDownloadTime) {
        dynamicConfigService.setDynamicConfigValue(LAST_DOWNLOAD_TIME_KEY, String.valueOf(lastDownloadTime));
    }

    public synchronized long getLastDownloadTime() {
        String time = dynamicConfigService.getDynamicConfigValue(LAST_DOWNLOAD_TIME_KEY);
        if (StringUtils.isNullOrEmpty(time)) {
            return Long.MIN_VALUE;
        }
        return Long.valueOf(time);
    }
}
