/*
 * Uploads one stats payload by first writing it as JSON to a file of its own on disk and then
 * handing an upload description of that file to the inherited transfer logic. The Builder collects
 * the service, payload, directory and endpoint, and the constructor validates them. start() runs
 * the file write and the queuing on the executor. A random UUID per instance serves both as the
 * file name and as the request id, which ties each instance to exactly one file.
 */
package com.amazon.audible.sdk.stats.network;

import com.amazon.audible.sdk.stats.model.PutStatsPayload;
import com.amazon.audible.sdk.util.BaseTransfer;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferUploadRequestDesc;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Transfer that uploads a stats payload to the stats events endpoint.
 */
public class PutStatsTransfer extends BaseTransfer {

    private static final com.amazon.ebook.util.log.Log LOG = Log.getLogger(PutStatsTransfer.class.getName());
	/**
	 * Passed unchanged to the upload descriptor as its list of success codes.
	 */
	private static final List SUCCESS_CODES = Arrays.asList(new Integer(1));
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final int TIMEOUT_SECONDS = 150;
	private static final String STATS_DIRECTORY_NAME = "stats_dispatch";
	private static final String THREAD_NAME = "SetStatsTransferThread";
	private static final String STATS_ENDPOINT_PATH = "/stats/events";

	/**
	 * Generated once in the constructor, so every start() call on the same instance resolves to
	 * the same file path.
	 */
	private final UUID requestId;
	private final File directory;
	private final PutStatsPayload payload;
	private final URI endpoint;

	/**
	 * The super call runs before any check here, so BaseTransfer is constructed even for arguments
	 * this constructor then rejects. Every rejection is an IllegalArgumentException, which
	 * Builder.build turns into a null result.
	 */
	private PutStatsTransfer(final TransferService service, final PutStatsPayload payload, final File directory, final URI endpoint,
							 final CompletionCallback callback, final Executor executor) throws IllegalArgumentException {

		super(service, callback, executor, THREAD_NAME);

        if (payload == null || directory == null) {
            throw new IllegalArgumentException("PutStatsPayload or TransferRequestWritableDirectory cannot be null.");
        }

		// isDirectory is also false for a path that does not exist, so the directory must already
		// exist; only the stats subfolder is created later.
		if (!directory.isDirectory() || !directory.canWrite()) {
			throw new IllegalArgumentException("TransferRequestWritableDirectory must be a writable directory.");
		}

		if (endpoint == null) {
			throw new IllegalArgumentException("endpoint cannot be null.");
		}

		this.payload = payload;
		this.directory = directory;
		this.requestId = UUID.randomUUID();
        this.endpoint = endpoint;
    }

	public void start() {
	    // The path is the directory's absolute path, then stats_dispatch, then the UUID, so each
	    // request gets its own file in a shared folder.
	    final Path filePath = Paths.get(directory.getAbsolutePath() + File.separator + STATS_DIRECTORY_NAME + File.separator + requestId.toString());
	    // The file only exists once an earlier start() has written it, so this catches a repeated
	    // start after that point. The check runs on the caller's thread, before any executor work.
	    if (Files.exists(filePath)) {
            LOG.error("Attempting to start a PutStatsTransfer that has already been started");
            return;
	    }
        
	    executor.execute(() -> {
			try {
			    // Create the dirs if not present
			    final String dirPath = directory.getAbsolutePath() + File.separator + STATS_DIRECTORY_NAME;
			    // createDirectories does not fail when the folder already exists, so every
			    // transfer can call it.
			    Files.createDirectories(Paths.get(dirPath));

			    // Create the file to be uploaded
                final List<String> fileLines = Arrays.asList(payload.toJson().toJSONString());
				// CREATE_NEW makes the write throw an IOException instead of overwriting an
				// existing file. The payload is written as a single line of UTF-8 JSON.
				Files.write(filePath, fileLines, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
				final Map requestHeaders = new HashMap();
				requestHeaders.put(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
				// The URL is the endpoint string with /stats/events appended as plain text. The
				// descriptor carries the file path, the PUT method, the timeout, the JSON header,
				// the success codes, the request id and this instance.
				final TransferUploadRequestDesc requestDesc = new TransferUploadRequestDesc(
						endpoint.toString() + STATS_ENDPOINT_PATH,
						"tokenAuth",
                        "PUT",
						filePath.toString(),
						null,
						TIMEOUT_SECONDS,
						null,
						requestHeaders,
                        SUCCESS_CODES,
                        requestId.toString(),
                        null,
                        0,
                        this);
                // Runs only after the file has been written, so the descriptor always points at an
                // existing file.
                startTransfer(requestDesc);
                LOG.debug("Queued PutStatsTransfer to TransferService");
			} catch (final IOException e) {
				// Failure is only logged; start() has already returned and gives the caller no
				// sign of it.
				LOG.error("Failed to create PutStatsTransfer request: ", e);
			}
		});
	}

	/**
	 * Adds the payload and directory; the service, uri, callback and executor come from
	 * BaseTransfer.Builder.
	 */
	public static class Builder extends BaseTransfer.Builder {

        private final PutStatsPayload payload;
        private final File directory;

        public Builder(final TransferService service, final PutStatsPayload payload, final File directory, final URI endpoint) {
            super(service, endpoint);
            this.payload = payload;
            this.directory = directory;
        }

        @Override
        public PutStatsTransfer build() {
            PutStatsTransfer request;
            try {
                request = new PutStatsTransfer(service, payload, directory, uri, callback, executor);
            } catch (IllegalArgumentException e) {
                LOG.error("Unable to build PutStatsTransfer: ", e);
                // Callers must check for null, as StatsManager.dispatch does before calling
                // start().
                request = null;
            }
            return request;
		}
	}
}
