package com.amazon.audible.sdk.download.cancel;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;

import java.util.Map;

/**
 * Helps in finding and cancelling active Audible downloads.
 */
public class CancelAudibleDownloadHandler {

    private static final Log LOG = Log.getLogger(CancelAudibleDownloadHandler.class.getSimpleName());

    /**
     * Every cancellation made by this handler passes this reason to TransferService.cancel,
     * whatever the caller's purpose.
     */
    public static final String PROFILE_SWITCH = "profile_switch";
    private final TransferService transferService;

    public CancelAudibleDownloadHandler(TransferService transferService) {
        this.transferService = transferService;
    }


    // Statuses of transfers that are already finished and need no cancelling.
    private static boolean isTerminalStatus(int transferStatus) {
        return transferStatus == 8
                || transferStatus == 1000
                || transferStatus == 9
                || transferStatus == 0;
    }

    /**
     * Iterate through all download requests and check to see if there are any active Audible downloads.
     *
     * @return true if there are active Audible downloads, false otherwise.
     */
    public boolean hasActiveAudibleDownloads() {
        final Map<?, ?> downloadRequests = transferService.getTransfers();

        //iterate through all transfer requests.
        for (Object requestAsObject : downloadRequests.values()) {
            // Each transfer has its own try block, so one malformed entry is logged and skipped
            // instead of ending the scan early.
            try {

                if (requestAsObject != null && requestAsObject instanceof Transfer) {
                    Transfer request = (Transfer) requestAsObject;

                    final String clientDataStr = request.getClientData();

                    if (StringUtils.isNullOrEmpty(clientDataStr)) {
                        continue;
                    }
                    // Status is checked before parsing, so finished transfers never reach
                    // TransferClientData.parse.
                    if (isTerminalStatus(request.getStatus())) {
                        continue;
                    }

                    final TransferClientData transferClientData = TransferClientData.parse(clientDataStr);

                    // Only entries whose parsed CDE type equals "AUDI", ignoring case, count. A
                    // null parse result is skipped.
                    if (transferClientData == null || !"AUDI".equalsIgnoreCase(transferClientData.getCdeType())) {
                        continue;
                    }

                    //This request represents an active audible download.
                    return true;
                }
            } catch (Exception e) {
                LOG.error("Exception when iterating through downloads", e);
            }
        }
        return false;
    }

    /**
     * Iterate through download requests and cancel all active Audible downloads.
     */
    public void cancelAudibleDownloads() {
        final Map<?, ?> downloadRequests = transferService.getTransfers();

        //iterate through all transfer requests.
        for (Object requestAsObject : downloadRequests.values()) {
            // An exception from one cancel is logged, and the loop still tries every remaining
            // transfer.
            try {
                if (requestAsObject != null && requestAsObject instanceof Transfer) {
                    Transfer request = (Transfer) requestAsObject;

                    final String clientDataStr = request.getClientData();

                    if (StringUtils.isNullOrEmpty(clientDataStr)) {
                        continue;
                    }

                    final TransferClientData transferClientData = TransferClientData.parse(clientDataStr);

                    if (transferClientData == null || !"AUDI".equalsIgnoreCase(transferClientData.getCdeType())) {
                        continue;
                    }
                    // Here status is checked after parsing, the reverse of
                    // hasActiveAudibleDownloads. Either order selects the same transfers.
                    if (!isTerminalStatus(request.getStatus())) {
                        transferService.cancel(request, PROFILE_SWITCH);
                    }
                }
            } catch (Exception e) {
                LOG.error("Exception when cancelling download", e);
            }
        }
    }
}
