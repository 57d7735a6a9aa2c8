/*
 * Callbacks fired when marketplace configuration becomes available or fails with an error code and
 * message.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm;

public interface WSMarketplaceServiceListener {
    public abstract void onConfigAvailable();

    public abstract void onError(int errorCode, String errorMessage);
}
