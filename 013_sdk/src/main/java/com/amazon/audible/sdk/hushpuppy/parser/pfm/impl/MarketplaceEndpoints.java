/*
 * Stores the four endpoint URLs given at construction and returns each one unchanged. Any of them
 * may be null, which the interface reads as that endpoint being absent for the marketplace.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IMarketplaceEndpoints;

import java.net.URL;

/**
 * Simple holder of the endpoint URLs of a marketplace.
 */
public class MarketplaceEndpoints implements IMarketplaceEndpoints {
    private final URL fullCompanionMappingUrl;
    private final URL partialCompanionMappingUrl;
    private final URL priceUrl;
    private final URL buyUrl;

    /**
     * No argument is checked, so passing null is how an endpoint is marked as missing. The fields
     * are final, so the values never change after construction.
     */
    public MarketplaceEndpoints(
                                final URL fullCompanionMappingUrl,
                                final URL partialCompanionMappingUrl,
                                final URL priceUrl,
                                final URL buyUrl
                                ) {
        this.fullCompanionMappingUrl = fullCompanionMappingUrl;
        this.partialCompanionMappingUrl = partialCompanionMappingUrl;
        this.priceUrl = priceUrl;
        this.buyUrl = buyUrl;
    }

    @Override
    public URL getFullCompanionMappingUrl() {
        return fullCompanionMappingUrl;
    }

    @Override
    public URL getPartialCompanionMappingUrl() {
        return partialCompanionMappingUrl;
    }

    @Override
    public URL getPriceUrl() {
        return priceUrl;
    }

    @Override
    public URL getBuyUrl() {
        return buyUrl;
    }
}
