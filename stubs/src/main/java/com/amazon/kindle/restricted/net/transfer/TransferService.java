// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferService.
package com.amazon.kindle.restricted.net.transfer;

import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.restricted.runtime.WebStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's transfer service: runs HTTP downloads into files, and uploads of files, in the background (here against the web
 * stand-in) and reports each transfer's status to its listener.
 */
public class TransferService {
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener that hears the status of every transfer.
     */
    public void b(TransferListener listener) {
        listeners.add(listener);
    }

    /**
     * Queues a transfer and starts it in the background.
     *
     * @return the transfer, flagged duplicate (and not run) if an active one has the same de-duplication key
     */
    public Transfer startTransfer(TransferRequestDesc desc) {
        synchronized (transfers) {
            for (Transfer active : transfers.values()) {
                if (desc.getDeduplicationKey() != null
                        && desc.getDeduplicationKey().equals(active.getDesc().getDeduplicationKey())
                        && active.getStatus() < TransferStatus.DONE) {
                    return new Transfer(active.getId(), desc, true);
                }
            }
            Transfer transfer = new Transfer("transfer-" + ids.incrementAndGet(), desc, false);
            transfers.put(transfer.getId(), transfer);
            ThreadPool.getInstance().execute(() -> run(transfer), "Transfer " + transfer.getId());
            return transfer;
        }
    }

    /**
     * Stops a transfer and forgets it.
     */
    public void cancelTransfer(Transfer transfer) {
        if (transfer.getStatus() < TransferStatus.DONE) {
            transfer.setStatus(status(transfer, TransferStatus.CANCELLED, 0, "cancelled", null));
        }
        removeTransfer(transfer);
    }

    /**
     * Acknowledges a finished transfer, which the service then forgets.
     */
    public void completeTransfer(Transfer transfer) {
        removeTransfer(transfer);
    }

    public void removeTransfer(Transfer transfer) {
        synchronized (transfers) {
            transfers.remove(transfer.getId());
        }
    }

    /**
     * @return the transfers the service holds, by id
     */
    public Map<String, Transfer> getTransfers() {
        synchronized (transfers) {
            return new LinkedHashMap<>(transfers);
        }
    }

    /**
     * Cancels a transfer for the given reason.
     */
    public void cancel(Transfer transfer, String reason) {
        cancelTransfer(transfer);
    }

    /**
     * Runs a download that the device makes itself (a book from the store): the listeners of every transfer hear
     * it start, the device then puts the downloaded book in place, and they hear it finish.
     *
     * @param clientData the transfer's client data, naming the content
     * @param store puts the downloaded book in place (its file and its catalog entry)
     */
    public void download(String clientData, Runnable store) throws InterruptedException {
        String id = "transfer-" + ids.incrementAndGet();
        tell(new TransferStatus(id, TransferStatus.STARTED, 0, 0, null, clientData, null));
        // The listeners' work on the start runs while the book downloads.
        ThreadPool.getInstance().awaitIdle(10000);
        store.run();
        tell(new TransferStatus(id, TransferStatus.DONE, 200, 0, null, clientData, null));
    }

    private void tell(TransferStatus status) {
        for (TransferListener listener : listeners) {
            listener.onTransferStatus(status);
        }
    }

    private void run(Transfer transfer) {
        TransferRequestDesc desc = transfer.getDesc();
        report(transfer, status(transfer, TransferStatus.IN_PROGRESS, 0, null, null));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) WebStandIn.rewrite(new URL(desc.getUrl())).openConnection();
            if (desc.getHeaders() != null) {
                for (Map.Entry<String, String> header : desc.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!"GET".equals(desc.getMethod())) {
                connection.setRequestMethod(desc.getMethod());
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    Files.copy(new File(desc.getPath()).toPath(), out);
                }
            }
            int code = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            if (code / 100 != 2) {
                report(transfer, status(transfer, TransferStatus.HTTP_ERROR, code, "HTTP " + code, headers));
                return;
            }
            if ("GET".equals(desc.getMethod())) {
                File file = new File(desc.getPath());
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            report(transfer, status(transfer, TransferStatus.DONE, code, null, headers));
        } catch (IOException e) {
            report(transfer, status(transfer, TransferStatus.CONNECTION_ERROR, 0, e.toString(), null));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static TransferStatus status(Transfer transfer, int status, int responseCode, String error,
                                         Map<String, String> headers) {
        return new TransferStatus(transfer.getId(), status, responseCode, error == null ? 0 : status, error,
                transfer.getClientData(), headers);
    }

    private void report(Transfer transfer, TransferStatus status) {
        if (transfer.getStatus() == TransferStatus.CANCELLED) {
            return;
        }
        transfer.setStatus(status);
        if (transfer.getDesc().getListener() != null) {
            transfer.getDesc().getListener().onTransferStatus(status);
        }
        tell(status);
    }
}
