// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferService.
package com.amazon.kindle.restricted.net.transfer;

import com.amazon.ebook.util.net.HTTPUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.net.WirelessEvent;
import com.amazon.kindle.net.WirelessListener;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.restricted.runtime.WebStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The device's transfer service: runs HTTP downloads into files, and uploads of files, in the background (here against the web
 * stand-in, following its redirects there) and reports each transfer's status to its listener. A transfer waits
 * (status 1) until the device is connected over a transport it may use. A download's file is written as its bytes
 * arrive, a few at a time as over a slow network: the listener hears 3 when it starts, 4 when the first bytes
 * arrived, 5 as more arrive and 8 when it is done. When the client acknowledges a finished download of content
 * (client data naming its cdeKey, cdeType and title), the file enters the catalog, as the device's indexer puts it
 * there.
 */
public class TransferService implements WirelessListener {
    private static final int CHUNK_BYTES = 128;
    private static final long CHUNK_MILLIS = 10;
    private static final int MAX_REDIRECTS = 5;

    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final Set<String> running = new HashSet<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener that hears the status of every transfer.
     */
    public void b(TransferListener listener) {
        listeners.add(listener);
    }

    /**
     * Queues a transfer and starts it in the background once the device is connected over a transport it may use.
     *
     * @return the transfer, flagged duplicate (and not run) if an active one has the same de-duplication key
     */
    public Transfer startTransfer(TransferRequestDesc desc) {
        Transfer transfer;
        synchronized (transfers) {
            for (Transfer active : transfers.values()) {
                if (desc.getDeduplicationKey() != null
                        && desc.getDeduplicationKey().equals(active.getDesc().getDeduplicationKey())
                        && active.getStatus() < TransferStatus.DONE) {
                    return new Transfer(active.getId(), desc, true);
                }
            }
            transfer = new Transfer("transfer-" + ids.incrementAndGet(), desc, false);
            transfers.put(transfer.getId(), transfer);
        }
        startWaiting();
        return transfer;
    }

    /**
     * Stops a transfer and forgets it.
     *
     * @return true if the service held the transfer
     */
    public boolean cancelTransfer(Transfer transfer) {
        if (transfer == null) {
            return false;
        }
        if (transfer.getStatus() < TransferStatus.DONE) {
            transfer.setStatus(status(transfer, TransferStatus.CANCELLED, 0, "cancelled", null, 0, 0, null));
        }
        return removeTransfer(transfer);
    }

    /**
     * Acknowledges a finished transfer, which the service then forgets. A download of content enters the catalog.
     *
     * @return true if the service held the transfer
     */
    public boolean completeTransfer(Transfer transfer) {
        if (!removeTransfer(transfer)) {
            return false;
        }
        index(transfer);
        return true;
    }

    /**
     * Forgets a transfer.
     *
     * @return true if the service held the transfer
     */
    public boolean removeTransfer(Transfer transfer) {
        synchronized (transfers) {
            return transfers.remove(transfer.getId()) != null;
        }
    }

    /**
     * Runs a transfer again from its beginning, as its client asks when it could not take the result.
     */
    public void retryTransfer(Transfer transfer) {
        synchronized (transfers) {
            transfers.put(transfer.getId(), transfer);
            running.remove(transfer.getId());
            transfer.setStatus(status(transfer, TransferStatus.QUEUED, 0, null, null, 0, 0, null));
        }
        startWaiting();
    }

    /**
     * Changes the settings of a transfer.
     */
    public void updateTransfer(Transfer transfer, int priority, String parallelClass, List excludedTransports,
                               int progressNotificationInterval, String clientData) {
        transfer.update(priority, parallelClass, excludedTransports, progressNotificationInterval, clientData);
    }

    /**
     * @return the transfer with the id, or null if the service holds none
     */
    public Transfer getTransfer(String id) {
        synchronized (transfers) {
            return transfers.get(id);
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

    /**
     * Starts the waiting transfers when the network comes back.
     */
    @Override
    public void onWirelessEvent(WirelessEvent event) {
        if (event.isConnected()) {
            startWaiting();
        }
    }

    private void startWaiting() {
        Wireless wireless = Framework.getService(Wireless.class);
        List<Transfer> ready = new ArrayList<>();
        synchronized (transfers) {
            for (Transfer transfer : transfers.values()) {
                if (transfer.getStatus() == TransferStatus.QUEUED && mayRun(transfer, wireless)
                        && running.add(transfer.getId())) {
                    ready.add(transfer);
                }
            }
        }
        for (Transfer transfer : ready) {
            ThreadPool.getInstance().execute(() -> run(transfer), "Transfer " + transfer.getId());
        }
        if (wireless != null) {
            wireless.addWirelessListener(this);
        }
    }

    private static boolean mayRun(Transfer transfer, Wireless wireless) {
        if (wireless == null) {
            return true;
        }
        List excluded = transfer.cuK();
        return wireless.isConnected() && (excluded == null || !excluded.contains(wireless.getConnectionType()));
    }

    private void tell(TransferStatus status) {
        for (TransferListener listener : listeners) {
            listener.onTransferStatus(status);
        }
    }

    private void run(Transfer transfer) {
        TransferRequestDesc desc = transfer.getDesc();
        if (!report(transfer, status(transfer, TransferStatus.STARTED, 0, null, null, 0, 0, null))) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            URL url = WebStandIn.rewrite(new URL(desc.getUrl()));
            int code;
            for (int redirects = 0;; redirects++) {
                connection = open(url, desc);
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
                    break;
                }
                connection.disconnect();
                url = WebStandIn.rewrite(new URL(url, location));
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            if (code / 100 != 2) {
                report(transfer, status(transfer, TransferStatus.HTTP_ERROR, code, "HTTP " + code, headers, 0, 0,
                        url.toString()));
                return;
            }
            long bytes = 0;
            long total = Math.max(connection.getContentLengthLong(), 0);
            if ("GET".equals(desc.getMethod())) {
                File file = new File(desc.getPath());
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[CHUNK_BYTES];
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                        out.flush();
                        bytes += read;
                        if (!report(transfer, status(transfer, bytes == read ? TransferStatus.FIRST_BYTES
                                : TransferStatus.IN_PROGRESS, code, null, headers, bytes, total, url.toString()))) {
                            return;
                        }
                        Thread.sleep(CHUNK_MILLIS);
                    }
                }
            }
            report(transfer, status(transfer, TransferStatus.DONE, code, null, headers, bytes, total, url.toString()));
        } catch (IOException e) {
            report(transfer, status(transfer, TransferStatus.CONNECTION_ERROR, 0, e.toString(), null, 0, 0, null));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(URL url, TransferRequestDesc desc) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        HTTPUtil.addHeaders(connection, desc.getHeaders());
        if (!"GET".equals(desc.getMethod())) {
            connection.setRequestMethod(desc.getMethod());
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(new File(desc.getPath()).toPath(), out);
            }
        }
        return connection;
    }

    /**
     * Puts the file of a finished download of content in the catalog, as the device's indexer does.
     */
    private static void index(Transfer transfer) {
        Object clientData = transfer.getClientData() == null ? null : JSONValue.parse(transfer.getClientData());
        CatalogService catalog = Framework.getService(CatalogService.class);
        if (transfer.getStatus() != TransferStatus.DONE || !"GET".equals(transfer.getDesc().getMethod())
                || !(clientData instanceof JSONObject) || catalog == null) {
            return;
        }
        JSONObject content = (JSONObject) clientData;
        Object key = content.get("cdeKey");
        Object type = content.get("cdeType");
        Object title = content.get("title");
        if (key instanceof String && type instanceof String && title instanceof String) {
            Map<String, String> headers = transfer.aEI();
            catalog.addItem((String) key, (String) type, (String) title, transfer.getPath(),
                    headers == null ? null : headers.get("Content-Type"), false);
        }
    }

    private static TransferStatus status(Transfer transfer, int status, int responseCode, String error,
                                         Map<String, String> headers, long bytes, long total, String url) {
        return new TransferStatus(transfer.getId(), status, responseCode, error == null ? 0 : status, error,
                transfer.getClientData(), headers, bytes, total, url);
    }

    /**
     * @return false if the transfer was cancelled, and its listeners hear no more of it
     */
    private boolean report(Transfer transfer, TransferStatus status) {
        if (transfer.getStatus() == TransferStatus.CANCELLED) {
            return false;
        }
        transfer.setStatus(status);
        if (transfer.getDesc().getListener() != null) {
            transfer.getDesc().getListener().onTransferStatus(status);
        }
        tell(status);
        return true;
    }
}
