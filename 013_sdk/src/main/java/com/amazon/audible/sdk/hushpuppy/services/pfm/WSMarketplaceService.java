/*
 * Contract for a service that supplies marketplace endpoint configuration per locale and reports
 * which marketplace codes are preferred, supported or known. It also notifies registered listeners
 * when configuration becomes available or fails.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IMarketplaceEndpoints;

import java.util.Collection;

public interface WSMarketplaceService {
    public static final int SERVICE_STATE_ACTIVE = 1;
    public static final int SERVICE_STATE_INACTIVE = 2;
    public static final int RETRY_LIMIT = 10;

    void addListener(WSMarketplaceServiceListener listener);

    void removeListener(WSMarketplaceServiceListener listener);

    IMarketplaceEndpoints getEndpoints(String locale);

    Collection<String> getMarketplaceCodes();

    boolean isMarketplaceSupported(String marketplace);

    boolean isMarketplaceKnown(String marketplace);
}
