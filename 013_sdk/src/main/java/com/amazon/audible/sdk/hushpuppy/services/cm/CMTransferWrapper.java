/*
 * Pairs a started Transfer with whether it was a full request, so a retry can repeat the same
 * kind.
 */
package com.amazon.audible.sdk.hushpuppy.services.cm;

import com.amazon.kindle.restricted.net.transfer.Transfer;

public class CMTransferWrapper {

    private final Transfer transfer;
    private final boolean full;

    public CMTransferWrapper(Transfer transfer, boolean full) {
        this.transfer = transfer;
        this.full = full;
    }

    public Transfer getTransfer() {
        return transfer;
    }

    public boolean isFull() {
        return full;
    }
}
