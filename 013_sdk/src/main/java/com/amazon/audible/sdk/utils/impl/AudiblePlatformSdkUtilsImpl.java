/*
 * Publishes Audible player and download helpers as a service once the audio player and transfer
 * services it depends on are available. It then registers itself under the AudiblePlatformSdkUtils
 * interface. Title removal is handed off asynchronously, and download queries go through a handler
 * built around the transfer service.
 */
package com.amazon.audible.sdk.utils.impl;

import com.amazon.audible.platform.sdk.utils.AudiblePlatformSdkUtils;
import com.amazon.audible.sdk.download.cancel.CancelAudibleDownloadHandler;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;

public class AudiblePlatformSdkUtilsImpl extends AbstractSimpleService implements AudiblePlatformSdkUtils {

    private static final Log LOG = Log.getLogger(AudiblePlatformSdkUtilsImpl.class.getSimpleName());
    /**
     * Log template with a single serviceName parameter, filled with "TransferService" when that
     * lookup fails.
     */
    private static final LogMessage serviceNotLoadedMessage = new LogMessage("ServiceNotLoaded", new String[]{"serviceName"});

    @Override
    public void removeTitleFromPlayer(String aAcr) {
        LOG.info("removeTitleFromPlayer");
        // Removal runs asynchronously, so this method returns before it finishes; the callback
        // only logs completion and gives the caller no result.
        AudibleSdkUtil.removeItemAndAnnotationsAsync(aAcr, () -> {
            LOG.info("removeTitleFromPlayer: Done");
        });
    }

    protected Class[] getDependencies() {
        return new Class[]{AudibleAudioPlayer.class, TransferService.class};
    }

    protected void dependenciesSatisfied() {
        // Registers under the interface type, so callers look this service up by
        // AudiblePlatformSdkUtils rather than by the implementation class.
        this.registerAs(AudiblePlatformSdkUtils.class);
    }

    @Override
    public boolean cancelDownload() {
        TransferService transferService = (TransferService) this.getService(TransferService.class);
        // A missing transfer service is logged and then thrown as an unchecked exception rather
        // than reported as false.
        if (transferService == null) {
            LOG.info(serviceNotLoadedMessage, new String[]{"TransferService"}, "couldNotGetTransferService");
            throw new RuntimeException("TransferService not loaded");
        } else {
            CancelAudibleDownloadHandler handler = new CancelAudibleDownloadHandler(transferService);
            // The result is whether the handler finds active Audible downloads on this transfer
            // service.
            return handler.hasActiveAudibleDownloads();
        }
    }
}
