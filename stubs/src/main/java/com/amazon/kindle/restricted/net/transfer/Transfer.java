// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.Transfer.
package com.amazon.kindle.restricted.net.transfer;

import java.util.List;
import java.util.Map;

/**
 * One transfer of the transfer service, with its current status and the settings it runs with.
 */
public class Transfer {
    private final String id;
    private final TransferRequestDesc desc;
    private final boolean duplicate;
    private volatile TransferStatus status;
    private volatile int priority;
    private volatile String parallelClass;
    private volatile List excludedTransports;
    private volatile int progressNotificationInterval;
    private volatile String clientData;

    Transfer(String id, TransferRequestDesc desc, boolean duplicate) {
        this.id = id;
        this.desc = desc;
        this.duplicate = duplicate;
        update(desc.getPriority(), desc.getParallelClass(), desc.getExcludedTransports(),
                desc.getProgressNotificationInterval(), desc.getClientData());
        this.status = new TransferStatus(id, TransferStatus.QUEUED, 0, 0, null, clientData, null);
    }

    public String getId() {
        return id;
    }

    /**
     * @return true if an active transfer with the same de-duplication key was there already
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    public String getClientData() {
        return clientData;
    }

    public String getPath() {
        return desc.getPath();
    }

    public int getStatus() {
        return status.getStatus();
    }

    public String getErrorMessage() {
        return status.getErrorMessage();
    }

    public int getErrorCode() {
        return status.getErrorCode();
    }

    /**
     * @return the HTTP status of the server's answer, 0 before it answered
     */
    public int getResponseCode() {
        return status.getResponseCode();
    }

    /**
     * @return the headers of the server's answer, or null before it answered
     */
    public Map<String, String> aEI() {
        return status.getHeaders();
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @return the de-duplication key
     */
    public String dbX() {
        return desc.getDeduplicationKey();
    }

    /**
     * @return the parallel class, or null
     */
    public String dca() {
        return parallelClass;
    }

    /**
     * @return the transports the transfer must not use (1 WAN, 2 Wi-Fi), or null
     */
    public List cuK() {
        return excludedTransports;
    }

    /**
     * @return the progress notification interval
     */
    public int dcb() {
        return progressNotificationInterval;
    }

    TransferRequestDesc getDesc() {
        return desc;
    }

    void setStatus(TransferStatus status) {
        this.status = status;
    }

    void update(int priority, String parallelClass, List excludedTransports, int progressNotificationInterval,
                String clientData) {
        this.priority = priority;
        this.parallelClass = parallelClass;
        this.excludedTransports = excludedTransports;
        this.progressNotificationInterval = progressNotificationInterval;
        this.clientData = clientData;
    }
}
