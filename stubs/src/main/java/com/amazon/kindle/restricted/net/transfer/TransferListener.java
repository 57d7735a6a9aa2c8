// Stands in for the device framework's interface com.amazon.kindle.restricted.net.transfer.TransferListener.
package com.amazon.kindle.restricted.net.transfer;

/**
 * Hears the status of a transfer.
 */
public interface TransferListener {
    void onTransferStatus(TransferStatus status);
}
