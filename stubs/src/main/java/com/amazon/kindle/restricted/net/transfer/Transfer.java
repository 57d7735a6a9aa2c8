// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.Transfer.
package com.amazon.kindle.restricted.net.transfer;

/**
 * One transfer of the transfer service, with its current status.
 */
public class Transfer {
    private final String id;
    private final TransferRequestDesc desc;
    private final boolean duplicate;
    private volatile TransferStatus status;

    Transfer(String id, TransferRequestDesc desc, boolean duplicate) {
        this.id = id;
        this.desc = desc;
        this.duplicate = duplicate;
        this.status = new TransferStatus(id, TransferStatus.QUEUED, 0, 0, null, desc.getClientData(), null);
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
        return desc.getClientData();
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

    TransferRequestDesc getDesc() {
        return desc;
    }

    void setStatus(TransferStatus status) {
        this.status = status;
    }
}
