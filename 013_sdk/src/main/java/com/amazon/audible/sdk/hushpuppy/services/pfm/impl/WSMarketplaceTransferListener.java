/*
 * Package-private callbacks through which the configuration download reports success, or failure
 * with a code and message.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm.impl;

interface WSMarketplaceTransferListener {

    void onDownloadSuccess();

    void onDownloadError(int errorCode, String message);
}
