package com.amazon.audible.sdk.util;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferRequestDesc;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;

/**
 * Base class for a transfer that reports its end to a CompletionCallback and then removes the
 * transfer and its downloaded file.
 */
public abstract class BaseTransfer implements TransferListener {

    private static final Log LOG = Log.getLogger(BaseTransfer.class.getName());

    /**
     * Executor the callback methods run on
     */
    protected final Executor executor;

    private final TransferService transferService;

    protected final CompletionCallback completionCallback;

    private Transfer transfer;

    /**
     * Constructor
     * 
     * @param transferService
     * @param completionCallback the callback to run upon completion
     * @param executor the executor to run the callback methods on
     * @param executorThreadName task name used on the thread pool when no executor is given
     */
    public BaseTransfer(TransferService transferService, CompletionCallback completionCallback, Executor executor, String executorThreadName) {
        if (transferService == null) {
            throw new IllegalArgumentException("TransferService cannot be null.");
        }

        this.transferService = transferService;
        this.completionCallback = completionCallback;

        // With no executor, each callback is submitted to the shared ThreadPool under
        // executorThreadName.
        if (executor == null) {
            this.executor = (command) -> ThreadPool.getInstance().execute(command, executorThreadName);
        } else {
            this.executor = executor;
        }
    }

    @Override
    public void onTransferStatus(TransferStatus transferStatus) {
        executor.execute(() -> {
            if (transferStatus.getStatus() == 8) {
                if (completionCallback != null) {
                    // The callback runs before cleanup, so the file at transfer.getPath() still
                    // exists during the callback. It must be fully consumed before the callback
                    // returns.
                    completionCallback.onTransferFinished(transferStatus, transfer);
                }
                cleanUpTransfer(transfer);
            } else if (transferStatus.getStatus() == 9 || transferStatus.getStatus() == 1000
                    || transferStatus.getStatus() == 0) {
                if (completionCallback != null) {
                    completionCallback.onTransferFailed(transferStatus, transfer);
                }
                cleanUpTransfer(transfer);
            }
        });
    }

    /**
     * Records the transfer so that status handling can pass it to the callback and clean it up.
     */
    protected void startTransfer(TransferRequestDesc transferRequestDesc) {
        transfer = transferService.startTransfer(transferRequestDesc);
    }

    /**
     * Removes a transfer from the service and deletes its file
     * 
     * @param t
     */
    private void cleanUpTransfer(Transfer t) {
        if (t == null) {
            LOG.error("Unable to clean up transfer because it is null");
            return;
        }
        transferService.removeTransfer(t);

        try {
            // A failed delete is logged only. The transfer has already been removed from the
            // service by this point.
            Files.delete(Paths.get(t.getPath()));
        } catch (IOException e) {
            LOG.error(String.format("Failed to delete %s", t.getPath()), e);
        }
    }

    /**
     * Builder, this needs to be subclassed to return the correct subtype upon build
     * @param <T> the return type of setCallback and setExecutor, the subtype Builder
     * @param <E> the type to return when building
     */
    public static abstract class Builder<T, E> {
        protected final TransferService service;
        protected final URI uri;
        protected CompletionCallback callback;
        protected Executor executor;

        public Builder(TransferService transferService, URI uri) {
            this.service = transferService;
            this.uri = uri;
        }

        /**
         * The unchecked cast holds only when T is the concrete Builder subclass itself.
         */
        @SuppressWarnings("unchecked")
        public T setCallback(CompletionCallback callback) {
            this.callback = callback;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setExecutor(Executor executor) {
            this.executor = executor;
            return (T) this;
        }

        /**
         * @return the object to build in subclass
         */
        public abstract E build();
    }

    /**
     * Callback for execution completion
     */
    public interface CompletionCallback {
        public void onTransferFinished(TransferStatus transferStatus, Transfer transfer);

        public void onTransferFailed(TransferStatus transferStatus, Transfer transfer);
    }
}
