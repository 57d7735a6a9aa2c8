/*
 * Queues HTTP requests and runs them on at most three pooled worker threads, but only while the
 * device is registered and on an accepted network connection. addDownloadRequest validates a
 * request, rejects a duplicate, adds it to the pending queue and the active set, then tries to
 * start a worker. Each worker drains the queue through executeRequest, which signs the request,
 * opens the connection, makes up to three attempts and passes the response to readServerResponse.
 * readServerResponse streams the body into a temporary file that is renamed on success, or into
 * memory, delivered as bytes or as a UTF-8 string depending on the listener type. On losing
 * connectivity, requests are requeued and wireless events restart workers; deregistration cancels
 * everything pending.
 */
package com.amazon.audible.sdk.download;

import com.amazon.audible.sdk.download.listeners.AudibleDownloadDataListener;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadFileListener;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadListener;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadStringListener;
import com.amazon.audible.sdk.download.mtrics.AudibleDownloadManagerMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.net.HTTPUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.net.WirelessEvent;
import com.amazon.kindle.net.WirelessListener;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.net.KindleConnectionService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class AudibleDownloadManager implements WirelessListener,
		RegistrationListener {
	private static final Log LOG = Log.getLogger(AudibleDownloadManager.class
			.getSimpleName());
	private static final LogMessage serviceNotLoadedMessage = new LogMessage(
			"ServiceNotLoaded", new String[] { "serviceName" });
	private static final LogMessage requestFailedMessage = new LogMessage(
			"RequestFailed", new String[] { "url", "retry" });
	private static final LogMessage contentEncodingErrorMessage = new LogMessage(
			"ErrorGettingInputStreamForEncoding", new String[] { "contentEncoding" });
	/**
	 * Counts attempts including the first, so executeRequest tries a request at most three times
	 * before reporting onFailed or onNoNetworkConnection.
	 */
	private static final int MAX_RETRIES = 3;
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Cap on worker tasks; startDownloadThread and onWirelessEvent compare activeDownloadCount
	 * against it while holding that counter's monitor.
	 */
	private static final int MAX_CONCURRENT_DOWNLOADS = 3;
	/**
	 * Wait before each attempt after the first; the first attempt starts at once.
	 */
	private static final long RETRY_DELAY_MILLIS = TimeUnit.MILLISECONDS
			.toMillis(1000);
	/**
	 * Appended to outFilePath for the file written while downloading; it is moved onto outFilePath
	 * only after the whole body has been read.
	 */
	private static final String TEMP_FILE_SUFFIX = ".tmp";
	private static final String APP_ID = "KINDLEAPP:YOUR_APP_ID";
	private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
	private static final String CANCELLED_AFTER_DEREGISTRATION_MESSAGE = "Cancelled all requests after deregistration";

	private final Wireless wireless;
	private final TokenAuthenticationService tokenAuthenticationService;
	private final HouseholdService householdService;
	private final AmazonRegistrationService registrationService;
	/**
	 * FIFO queue of requests not yet taken by a worker, guarded by its own monitor; code needing
	 * both locks takes activeRequests first, then this.
	 */
	private final LinkedList<AudibleDownloadRequest> pendingRequests;
	/**
	 * Every accepted request until removeRequest runs, whether waiting or running;
	 * findExistingRequest searches it with equals to reject duplicates.
	 */
	private final Set<AudibleDownloadRequest> activeRequests;
	/**
	 * Set on deregistration and read by shouldAbort, so running requests stop at their next check
	 * rather than immediately.
	 */
	private volatile boolean deregistered;
	/**
	 * Number of submitted worker tasks; the object itself is also the lock for the
	 * check-then-increment that reserves a slot.
	 */
	private final AtomicInteger activeDownloadCount = new AtomicInteger(0);
	/**
	 * Records whether this object is added as a wireless listener, so add and remove each happen
	 * once.
	 */
	private final AtomicBoolean wirelessListenerRegistered = new AtomicBoolean(false);
	private AudibleDownloadManagerMetrics metrics;
	private static AudibleDownloadManager instance;

	/**
	 * Looks up the four required framework services and throws RuntimeException for the first one
	 * missing; the registration listener is added before the remaining lookups.
	 */
	private AudibleDownloadManager() {
		pendingRequests = new LinkedList<AudibleDownloadRequest>();
		activeRequests = Collections.synchronizedSet(new HashSet<AudibleDownloadRequest>());
		deregistered = false;
		registrationService = (AmazonRegistrationService) Framework
				.getService(AmazonRegistrationService.class);
		if (registrationService == null) {
			LOG.error(serviceNotLoadedMessage,
					new String[] { "AmazonRegistrationService" },
					"couldNotGetAmazonRegistrationService");
			throw new RuntimeException("AmazonRegistrationService not loaded");
		}
		registrationService.addRegistrationListener(this);
		wireless = (Wireless) Framework.getService(Wireless.class);
		if (wireless == null) {
			LOG.error(serviceNotLoadedMessage,
					new String[] { "Wireless" },
					"couldNotGetWireless");
			throw new RuntimeException("Wireless not loaded");
		}
		tokenAuthenticationService = (TokenAuthenticationService) Framework
				.getService(TokenAuthenticationService.class);
		if (tokenAuthenticationService == null) {
			LOG.error(serviceNotLoadedMessage,
					new String[] { "TokenAuthenticationService" },
					"couldNotGetTokenAuthenticationService");
			throw new RuntimeException(
					"TokenAuthenticationService not loaded");
		}
		householdService = (HouseholdService) Framework.getService(HouseholdService.class);
		if (householdService == null) {
			LOG.error(serviceNotLoadedMessage,new String[] { "HouseholdService" },
					"couldNotGetHouseholdService");
			throw new RuntimeException("HouseholdService not loaded");
		}
		// Builds the metrics reporter used for every failure, deregistration and file error
		// report.
		if(metrics == null) {
			metrics = new AudibleDownloadManagerMetrics(MetricsUtils.getInstance());
		}
	}

	/**
	 * Lazily creates the single instance under the class lock; if construction throws, instance
	 * stays null and the next call tries again.
	 */
	public synchronized static AudibleDownloadManager getInstance() {
		if (instance == null) {
			instance = new AudibleDownloadManager();
		}
		return instance;
	}

	/**
	 * Rejects, in order, a null request, an empty url, a null listener, and a request with both a
	 * body and an input file, each with IllegalArgumentException. An equal request still in
	 * activeRequests, running or waiting, causes RequestAlreadyExistsException carrying the stored
	 * instance.
	 */
	public void addDownloadRequest(AudibleDownloadRequest downloadRequest)
			throws RequestAlreadyExistsException {

		if (downloadRequest == null) {
			LOG.error("createDownloadRequest: downloadRequest cannot be null");
			throw new IllegalArgumentException("downloadRequest cannot be null");
		}

		if (StringUtils.isNullOrEmpty(downloadRequest.getUrl())) {
			LOG.error("createDownloadRequest: url cannot be null");
			throw new IllegalArgumentException("url cannot be null");
		}

		if (downloadRequest.getListener() == null) {
			LOG.error("createDownloadRequest: listener cannot be null");
			throw new IllegalArgumentException("listener cannot be null");
		}

		if (!StringUtils.isNullOrEmpty(downloadRequest.getRequestBody())
				&& !StringUtils.isNullOrEmpty(downloadRequest.getInputFilePath())) {
			LOG.error("createDownloadRequest: specify either input file or body, but not both");
			throw new IllegalArgumentException(
					"specify either input file or body, but not both");
		}

		AudibleDownloadRequest existingRequest = findExistingRequest(downloadRequest);
		if (existingRequest != null) {
			LOG.warning("createDownloadRequest: Request already exists");
			throw new RequestAlreadyExistsException("Request already exists", existingRequest);
		}
		// Locks activeRequests then pendingRequests, the same order onRegistrationInfoChanged
		// uses.
		synchronized(activeRequests){
			synchronized(pendingRequests) {
				pendingRequests.addLast(downloadRequest);
			}
			activeRequests.add(downloadRequest);
		}
		// The result is ignored; if no worker starts because the device is offline or all slots
		// are taken, the request waits for a running worker to poll it or a wireless event to
		// start one.
		startDownloadThread();
	}

	/**
	 * Ignores events while unregistered or not on an accepted connection; otherwise, on a pool
	 * thread, starts min(pending, free slots) workers. Example: 5 pending and 1 active worker give
	 * min(5, 3 - 1) = 2 new workers.
	 */
	@Override
	public void onWirelessEvent(WirelessEvent event) {
		if (!registrationService.isRegistered() || !isConnected()) {
			return;
		}
		ThreadPool.getInstance().submit(() -> {
			int pendingRequestSize;
			synchronized(pendingRequests) {
				pendingRequestSize = pendingRequests.size();
			}
			if(pendingRequestSize == 0) {
				return;
			}
			int requestsToStart = 0;
			synchronized(activeDownloadCount) {
				if (activeDownloadCount.get() >= MAX_CONCURRENT_DOWNLOADS) {
					requestsToStart = 0;
				} else {
					requestsToStart = MAX_CONCURRENT_DOWNLOADS - activeDownloadCount.get();
				}
			}
			int pendingRequestNumToProcess = Math.min(pendingRequestSize, requestsToStart);
			for (int i = 0; i < pendingRequestNumToProcess; ++i) {
				startDownloadThread();
			}
		}, "onWirelessEvent");
	}

	/**
	 * On DEREGISTERED, cancels and notifies each pending request, drops them from both collections
	 * and sets deregistered, so running requests abort at their next shouldAbort check; REGISTERED
	 * clears the flag, and other event types change nothing.
	 */
	@Override
	public void onRegistrationInfoChanged(RegistrationEvent event) {
		if (event == null) {
			return;
		}

		if (RegistrationEvent.RegistrationEventType.DEREGISTERED
				.equals(event.getEventType())) {
			synchronized (activeRequests) {
			synchronized (pendingRequests) {
				if (pendingRequests.size() > 0) {
					for (AudibleDownloadRequest pendingRequest : pendingRequests) {
						pendingRequest.cancel();
						if (pendingRequest.getListener() != null) {
							pendingRequest.getListener()
							.onRequestFailedDeviceNotRegistered();
						}
					}
					activeRequests.removeAll(pendingRequests);
					pendingRequests.clear();
				}
				// Reported on every deregistration event, even when nothing was pending.
				metrics.reportRequestsInProgressOnDeregister();
			}
			}
			deregistered = true;
			LOG.info(CANCELLED_AFTER_DEREGISTRATION_MESSAGE);
		} else if (RegistrationEvent.RegistrationEventType.REGISTERED
				.equals(event.getEventType())) {
			deregistered = false;
		}
	}

	/**
	 * While deregistered, also marks the request cancelled, so it still aborts after the device
	 * registers again.
	 */
	private boolean shouldAbort(AudibleDownloadRequest downloadRequest) {
		if (downloadRequest.isCancelled()) {
			return true;
		} else if (deregistered) {
			downloadRequest.cancel();
			return true;
		}
		return false;
	}
	/**
	 * Linear scan of activeRequests under its lock, returning the stored equal instance rather
	 * than the argument.
	 */
	private AudibleDownloadRequest findExistingRequest(AudibleDownloadRequest downloadRequest) {
		synchronized(activeRequests) {
			AudibleSdkUtil.logDebug(LOG, "Incoming Request: " + downloadRequest.toString()
			+ "Current requests: " + activeRequests.size());
			for (AudibleDownloadRequest currentDownloadRequest : activeRequests) {
				AudibleSdkUtil.logDebug(LOG, "Existing Request: " + currentDownloadRequest.toString());
				if (currentDownloadRequest.equals(downloadRequest)) {
					AudibleSdkUtil.logDebug(LOG, "Found request already existing.");
					return currentDownloadRequest;
				}
			}
		}
		AudibleSdkUtil.logDebug(LOG, "Did not find any existing downloadRequest");
		return null;
	}
	
	/**
	 * Returns null on an empty queue; the polled request stays in activeRequests until
	 * removeRequest.
	 */
	private AudibleDownloadRequest pollPendingRequest() {
		synchronized (pendingRequests) {
			if (pendingRequests.isEmpty()) {
				return null;
			}
			AudibleDownloadRequest downloadRequest = pendingRequests.removeFirst();
			return downloadRequest;
		}
	}

	private boolean hasPendingRequests() {
		synchronized (pendingRequests) {
			return !pendingRequests.isEmpty();
		}
	}

	/**
	 * When offline, only registers for wireless events and returns false. Otherwise it reserves a
	 * slot under the counter's monitor, returning false at the cap, and submits a worker that
	 * polls and executes requests while connected. The worker whose exit brings the count to 0
	 * keeps listening for wireless events if requests remain queued, and stops listening
	 * otherwise.
	 */
	private boolean startDownloadThread() {
		if (!isConnected()) {
			registerWirelessListener();
			return false;
		}

		synchronized (activeDownloadCount) {
			if(activeDownloadCount.get() >= MAX_CONCURRENT_DOWNLOADS) {
				return false;
			}
			activeDownloadCount.incrementAndGet();
		}
		ThreadPool.getInstance().submit(()->{
			while (isConnected()) {
				AudibleDownloadRequest downloadRequest = pollPendingRequest();
				if (downloadRequest == null) {
					break;
				}
				executeRequest(downloadRequest);
			}
			if(activeDownloadCount.decrementAndGet() == 0) {
				if (hasPendingRequests()) {
					registerWirelessListener();
				} else {
					unregisterWirelessListener();
				}
			}
		}, "Download thread " + activeDownloadCount.get());
		return true;
	}
	
	/**
	 * Falls back to the error stream when getInputStream throws, as it does for error status
	 * codes, so the listener still receives the server's body; returns null if neither stream is
	 * available.
	 */
	private InputStream getResponseStream(HttpURLConnection connection) {
		InputStream inStream = null;
		try {
			inStream = connection.getInputStream();
		} catch (Exception e) {
			if(Log.isDebugEnabled()) {
				LOG.debug("Unable to get input stream", e);
			}
		}
		if (inStream == null) {
			try {
				inStream = connection.getErrorStream();
			} catch (Exception e) {
				if(Log.isDebugEnabled()) {
					LOG.debug("Unable to get error stream", e);
				}
			}
		}
		return inStream;
	}

	private static void disconnectQuietly(HttpURLConnection connection) {
		try {
			if (connection == null) {
				return;
			}
			connection.disconnect();
		} catch (Exception e) {
			if(Log.isDebugEnabled()) {
				LOG.debug("Unable to disconnect", e);
			}
		}
	}

	/**
	 * Returns false without doing anything when there is no outFilePath, as for in-memory
	 * downloads; a missing temp file counts as success because deleteIfExists is used.
	 */
	private static boolean deleteTempFile(AudibleDownloadRequest downloadRequest, AudibleDownloadManagerMetrics metrics) {
		String tempFilePath = null;
		try {
			if (StringUtils.isNullOrEmpty(downloadRequest.getOutFilePath())) {
				return false;
			}
			tempFilePath = downloadRequest.getOutFilePath() + TEMP_FILE_SUFFIX;
			java.nio.file.Files.deleteIfExists(java.nio.file.Paths
					.get(tempFilePath));
			return true;
		} catch (IOException e) {
			LOG.error("deleteTempFile: failed to delete temp file "
					+ tempFilePath, e);
			metrics.reportTempFileDeleteFailure(tempFilePath, e.getMessage());
			return false;
		}
	}

	/**
	 * Replaces any existing file at outFilePath; on IOException it logs, reports the paths to
	 * metrics and returns false.
	 */
	private boolean renameTempFile(AudibleDownloadRequest downloadRequest, AudibleDownloadManagerMetrics metrics) {
		String tempFilePath = null;
		String outFilePath = null;
		try {
			if (StringUtils.isNullOrEmpty(downloadRequest.getOutFilePath())) {
				return false;
			}

			tempFilePath = downloadRequest.getOutFilePath() + TEMP_FILE_SUFFIX;
			outFilePath = downloadRequest.getOutFilePath();

			java.nio.file.Files.move(java.nio.file.Paths.get(tempFilePath),
					java.nio.file.Paths.get(outFilePath),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOG.error("Cannot rename " + tempFilePath + " to " + outFilePath,
					e);
			metrics.reportRenameFailure(tempFilePath, outFilePath, e.getMessage());
			return false;
		}
	}

	private static void closeQuietly(Closeable stream) {
		try {
			if (stream == null) {
				return;
			}
			stream.close();
		} catch (Exception e) {
			if(Log.isDebugEnabled()) {
				LOG.debug("Unable to close stream", e);
			}
		}
	}

	private static void closeStreams(Closeable in, Closeable out) {
		closeQuietly(in);
		closeQuietly(out);
	}

	private static void closeStreamsAndDisconnect(Closeable in,
			Closeable out, HttpURLConnection connection) {
		closeStreams(in, out);
		disconnectQuietly(connection);
	}

	/**
	 * Closes both streams, disconnects and deletes the temp file; used when a transfer is
	 * abandoned partway.
	 */
	private static void cleanUpAfterRequest(Closeable in, Closeable out, HttpURLConnection connection,
			AudibleDownloadRequest request, AudibleDownloadManagerMetrics metrics) {
		closeStreams(in, out);
		disconnectQuietly(connection);
		deleteTempFile(request, metrics);
	}


	/**
	 * Returns whether executeRequest should try again: true only when the status or headers cannot
	 * be read, no response stream exists, or a read fails midway. Success, cancellation, the
	 * listener rejecting the headers, and write or rename failures all return false. The listener
	 * sees the headers and status before any body is read and can stop the request by returning
	 * false.
	 */
	private boolean readServerResponse(AudibleDownloadRequest downloadRequest, HttpURLConnection connection, long timeTrack) {
		InputStream inStream = null;
		OutputStream outStream = null;
		boolean shouldRetry = false;
		BufferedInputStream bufInputStream = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		// Record which resources were already released, so the finally block does not release them
		// a second time.
		boolean inStreamClosed = false, outStreamClosed = false, connectionClosed = false;
		AudibleDownloadListener listener = downloadRequest.getListener();
		if (shouldAbort(downloadRequest)) {
			listener.onRequestCancelled();
			disconnectQuietly(connection);
			connectionClosed = true;
			return false;
		}

		try {
			// getResponseCode can throw IOException when no response arrives, which is treated as
			// retryable below.
			if (!listener.onHeadersReceived(
					connection.getHeaderFields(), connection.getResponseCode())) {
				disconnectQuietly(connection);
				connectionClosed = true;
				listener.onRequestCancelled();
				return false;
			}
		} catch (IOException ex) {
			disconnectQuietly(connection);
			connectionClosed = true;
			return true;
		}
		inStream = getResponseStream(connection);
		// A missing body stream is retryable; the connection is dropped first so the next attempt
		// opens a fresh one.
		if (inStream == null) {
			disconnectQuietly(connection);
			connectionClosed = true;
			shouldRetry = true;
			return shouldRetry;
		} else {
			if (shouldAbort(downloadRequest)) {
				disconnectQuietly(connection);
				listener.onRequestCancelled();
				return false;
			}

			// File listeners get a fresh temp file per attempt, truncating any earlier partial
			// data; other listeners are buffered in memory.
			if (listener instanceof AudibleDownloadFileListener) {
				String tempFilePath = downloadRequest.getOutFilePath()
						+ TEMP_FILE_SUFFIX;
				try {
					outStream = new FileOutputStream(tempFilePath);
				} catch (IOException e) {
					LOG.error("readServerResponse: tempFilePath - "
							+ tempFilePath, e);
					((AudibleDownloadFileListener) listener).onFileWriteFailed();
					disconnectQuietly(connection);
					connectionClosed = true;
					metrics.reportTempFileCreateFailure(tempFilePath, e.getMessage());
					return false;
				}
			} else {
				outStream = new ByteArrayOutputStream();
			}

			// Check for cancellation again in case the request was cancelled
			// while the output stream was being created
			if (shouldAbort(downloadRequest)) {
				closeQuietly(outStream);
				connectionClosed = true;
				disconnectQuietly(connection);

				deleteTempFile(downloadRequest, metrics);
				listener.onRequestCancelled();
				return false;
			}
		}
		// Decoding is chosen from the response's Content-Encoding header, after the output stream
		// exists.
		InputStream contentDecodedInStream = wrapContentDecoder(inStream, connection);
		bufInputStream = new BufferedInputStream(contentDecodedInStream);

		// bytesRead starts at 0, so the first write is empty; each pass writes the previous chunk
		// and then reads the next, and -1 ends the loop. Example: a 2500-byte body is read as
		// 1024, 1024 and 452 bytes, and the fourth read returns -1.
		int bytesRead = 0;
		try {
			while (bytesRead != -1) {
				// Stop as soon as the request has been cancelled
				if(shouldAbort(downloadRequest)) {
					cleanUpAfterRequest(bufInputStream, outStream, connection, downloadRequest, metrics);
					inStreamClosed = outStreamClosed = connectionClosed = true;
					listener.onRequestCancelled();
					return false;
				}
				try {
					outStream.write(buffer, 0, bytesRead);
				} catch (Exception e) {
					LOG.error("readServerResponse: failed to write to output stream", e);
					closeStreamsAndDisconnect(bufInputStream, outStream, connection);
					inStreamClosed = outStreamClosed = connectionClosed = true;
					if (listener instanceof AudibleDownloadFileListener) {
						deleteTempFile(downloadRequest, metrics);
						((AudibleDownloadFileListener) listener).onFileWriteFailed();
					}
					metrics.reportOutputStreamWriteFailure(connection.getURL().toString(), e.getMessage());
					return false;
				}
				// Checked again between writing and reading, so a cancel during a slow write stops
				// before another network read.
				if(shouldAbort(downloadRequest)) {
					cleanUpAfterRequest(bufInputStream, outStream, connection, downloadRequest, metrics);
					inStreamClosed = outStreamClosed = connectionClosed = true;
					listener.onRequestCancelled();
					return false;
				}
				try {
					// A read failure returns true, so executeRequest retries from a new connection
					// and the partial temp file is deleted first.
					bytesRead = bufInputStream.read(buffer);
				} catch (Exception e) {
					LOG.error("readServerResponse: failed to read from input stream", e);
					cleanUpAfterRequest(bufInputStream, outStream, connection, downloadRequest, metrics);
					inStreamClosed = outStreamClosed = connectionClosed = true;
					metrics.reportInputStreamReadFailure(connection.getURL().toString(), e.getMessage());
					shouldRetry = true;
					return shouldRetry;
				}
			}
			// Streams are closed before the move so all written bytes reach the temp file before
			// it is renamed.
			if (listener instanceof AudibleDownloadFileListener) {
				closeStreams(bufInputStream, outStream);
				disconnectQuietly(connection);
				inStreamClosed = outStreamClosed = connectionClosed = true;
				if(!renameTempFile(downloadRequest, metrics)) {
					// Closing again is harmless here because closeQuietly and disconnectQuietly
					// swallow errors; this mainly deletes the leftover temp file.
					cleanUpAfterRequest(bufInputStream, outStream, connection, downloadRequest, metrics);
					inStreamClosed = outStreamClosed = connectionClosed = true;
					((AudibleDownloadFileListener) listener).onFileWriteFailed();
					return false;
				}
				((AudibleDownloadFileListener) listener)
						.onFileDownloaded(System.currentTimeMillis() - timeTrack);
			} else if (listener instanceof AudibleDownloadDataListener) {
				((AudibleDownloadDataListener) listener).onDataReceived(
						((ByteArrayOutputStream) outStream).toByteArray(),
						System.currentTimeMillis() - timeTrack);
			} else if (listener instanceof AudibleDownloadStringListener) {
				// An exception while decoding the buffered bytes or inside the listener callback
				// ends the request with onFailed.
				try {
					((AudibleDownloadStringListener) listener).onStringDataReceived(
							((ByteArrayOutputStream) outStream).toString(
									"UTF-8"), System.currentTimeMillis()
							- timeTrack);
				} catch (Exception e) {
					LOG.error("readServerResponse: listener.onSuccess raised exception", e);
					cleanUpAfterRequest(bufInputStream, outStream, connection, downloadRequest, metrics);
					inStreamClosed = outStreamClosed = connectionClosed = true;
					listener.onFailed();
					return false;
				}
			}
		} finally {
			// Runs on every return after the body stream is wrapped; after a successful rename the
			// temp path no longer exists, so the delete finds nothing.
			if (!inStreamClosed) {
				closeQuietly(bufInputStream);
			}
			if (!outStreamClosed) {
				closeQuietly(outStream);
			}
			if (!connectionClosed) {
				disconnectQuietly(connection);
			}
			deleteTempFile(downloadRequest, metrics);
		}
		return shouldRetry;
	}
	
	/**
	 * Wraps the stream in GZIPInputStream only when the header equals the name of the fPq
	 * constant; because that constructor reads the stream header, a bad header raises IOException
	 * here, and the raw stream is returned after logging and reporting.
	 */
	private InputStream wrapContentDecoder(InputStream inputStream,
			HttpURLConnection connection) {
		String contentEncodingHeader = connection
				.getHeaderField(CONTENT_ENCODING_HEADER);
		if (!StringUtils.isNullOrEmpty(contentEncodingHeader)
				&& contentEncodingHeader
				.equals(HTTPUtil.ContentEncoding.fPq.name())) {
			try {
				return new GZIPInputStream(inputStream);
			} catch (IOException e) {
				LOG.info(contentEncodingErrorMessage,
						new String[] { contentEncodingHeader },
						"Error getting input stream for content encoding", e);
				metrics.reportInvalidContentEncoding(connection.getURL().toString(), contentEncodingHeader);
				return inputStream;
			}
		} else {
			return inputStream;
		}
	}
	
    /**
     * Fetches the connection service on every call and throws RuntimeException if it is absent;
     * otherwise it delegates to the service's b method with the given headers.
     */
    public static URLConnection openConnection(URL url, Map requestHeaders) throws IOException{
        KindleConnectionService connectionService = (KindleConnectionService)Framework.getService(KindleConnectionService.class);
        if (connectionService == null) {
            LOG.error(Log.SERVICE_NOT_FOUND, new String[] { "KindleConnectionService" },  null);
            throw new RuntimeException("KindleConnectionService not loaded.");
        } else {
            return connectionService.b(url, requestHeaders);
        }
    }

	/**
	 * Runs up to MAX_RETRIES attempts. Each attempt first checks registration, failing and
	 * removing the request, then connectivity, requeueing it and returning while it stays in
	 * activeRequests. Any requestBody is appended to the URL as a query string and also sent as
	 * the payload, so url "u" with body "a=1" requests "u?a=1" with a POST or PUT body. An input
	 * file, when set, supplies the payload instead.
	 */
	private void executeRequest(AudibleDownloadRequest downloadRequest) {
		String urlBaseStr = downloadRequest.getUrl();
		boolean shouldRetry = false;
		AudibleDownloadListener listener = downloadRequest.getListener();
		for (int retry = 0; retry < MAX_RETRIES; retry++) {
			try {
				if (!registrationService.isRegistered()) {
					listener.onRequestFailedDeviceNotRegistered();
					removeRequest(downloadRequest);
					return;
				}
				if (!isConnected()) {
					requeueIfDisconnected(downloadRequest);
					listener.onNoNetworkConnection();
					return;
				}
				// Waits only before repeat attempts; an interrupt is logged and the attempt goes
				// ahead.
				if (retry > 0) {
					try {
						Thread.sleep(RETRY_DELAY_MILLIS);
					} catch (InterruptedException e) {
						LOG.error("getOrPostBytesToUrl: retry - " + retry);
					}
				}
				long timeTrack = System.currentTimeMillis();
				URL url = new URL((StringUtils.isNullOrEmpty(downloadRequest
						.getRequestBody()) ? urlBaseStr : urlBaseStr + "?"
						+ downloadRequest.getRequestBody()));
				if (retry > 0) {
					AudibleSdkUtil.logDebug(LOG, "getOrPostBytesToUrl: executing. url - " + url
							+ "; retry + " + retry);
				} else {
					AudibleSdkUtil.logDebug(LOG, "getOrPostBytesToUrl: executing. url - " + url);
				}
				byte[] bArray = !StringUtils.isNullOrEmpty(downloadRequest
						.getInputFilePath()) ? java.nio.file.Files.readAllBytes(
						java.nio.file.Paths.get(downloadRequest.getInputFilePath()))
						: StringUtils.isNullOrEmpty(downloadRequest
						.getRequestBody()) ? null : downloadRequest
						.getRequestBody().getBytes("UTF-8");
				// No payload means GET; any payload means PUT when isPut is set, else POST.
				String httpMethod = bArray == null ? "GET"
						: downloadRequest.isPut() ? "PUT" : "POST";

				// The signature covers this URL, method, payload and active profile, so it is
				// recomputed on every attempt.
				Map toBeSignedHeaders = tokenAuthenticationService
						.getAuthenticationHeaders(url, httpMethod, bArray, householdService.getActiveProfileId());

				if (toBeSignedHeaders == null) {
					LOG.error("getOrPostBytesToUrl: Token Authentication returned null headers");
					removeRequest(downloadRequest);
					// Caught by the generic catch below, so it counts as one failed attempt and
					// the loop continues.
					throw new RuntimeException("Token Authentication failure");
				}
				// Only the app ID goes to openConnection; the signed headers are applied
				// afterwards, in either branch below.
				Map headers = new HashMap();
				headers.put("x-kn-appID", APP_ID);

				HttpURLConnection connection = (HttpURLConnection) openConnection(url, headers);

				if (shouldAbort(downloadRequest)) {
					listener.onRequestCancelled();
					disconnectQuietly(connection);
					removeRequest(downloadRequest);
					return;
				}
				// With a payload, the connection, payload stream, PUT flag, encoding and signed
				// headers go to HTTPUtil.a; without one, the headers are added and the connection
				// is opened explicitly.
				if (bArray != null) {
					HTTPUtil.a(
							connection,
							new ByteArrayInputStream(bArray),
											downloadRequest.isPut(),
											downloadRequest.getContentEncoding(),
											toBeSignedHeaders);
					shouldRetry = readServerResponse(downloadRequest, connection, timeTrack);
					if (!shouldRetry) {
						removeRequest(downloadRequest);
						return;
					}
				} else {
					addAcceptEncodingHeader(toBeSignedHeaders, downloadRequest.getContentEncoding());
					HTTPUtil.addHeaders(connection,toBeSignedHeaders);
					connection.connect();

					shouldRetry = readServerResponse(downloadRequest, connection, timeTrack);
					if (!shouldRetry) {
						removeRequest(downloadRequest);
						return;
					}
				}
				// Reached only when readServerResponse asked for a retry.
				if (shouldAbort(downloadRequest)) {
					listener.onRequestCancelled();
					disconnectQuietly(connection);
					removeRequest(downloadRequest);
					return;
				}
			} catch (IOException e) {
				shouldRetry = true;
				LOG.warning(requestFailedMessage,
						new String[] { urlBaseStr, String.valueOf(retry) },
						"getOrPostBytesToUrlSync", e);
				metrics.reportRequestFailed(urlBaseStr, e.getMessage(), retry);
			} catch (Exception e) {
				shouldRetry = true;
				LOG.warning(requestFailedMessage,
						new String[] { urlBaseStr, String.valueOf(retry) },
						"getOrPostBytesToUrlSync", e);
				metrics.reportRequestFailed(urlBaseStr, e.getMessage(), retry);
			}
		}
		// After all attempts: if the device is now offline the request is requeued and reported as
		// having no network, otherwise it is removed and fails.
		requeueIfDisconnected(downloadRequest);
		if(isConnected()) {
			removeRequest(downloadRequest);
			LOG.error("Request failed after " + MAX_RETRIES + " retries");
			listener.onFailed();
			metrics.reportRequestFailedAfterAllRetries(urlBaseStr);
		} else {
			listener.onNoNetworkConnection();
			metrics.reportRequestFailedNoNetwork(urlBaseStr);
		}
	}
	
	/**
	 * Adds Accept-Encoding only for the fPq constant; any other encoding, including null, adds
	 * nothing.
	 */
	private void addAcceptEncodingHeader(Map header, HTTPUtil.ContentEncoding contentEncoding) {
		if(contentEncoding == HTTPUtil.ContentEncoding.fPq) {
			header.put(ACCEPT_ENCODING_HEADER, HTTPUtil.ContentEncoding.fPq.name());
		}
	}
	
	/**
	 * Requeues only when offline, skipping the add if an equal request is already queued, and
	 * registers for wireless events so onWirelessEvent can restart workers.
	 */
	private void requeueIfDisconnected(AudibleDownloadRequest downloadRequest) {
		if (!isConnected()) {
			// Add to pendingRequests only if no equal request is already pending
			synchronized(pendingRequests) {
				if (!pendingRequests.contains(downloadRequest)) {
					pendingRequests.addLast(downloadRequest);	
				}					
			}
			registerWirelessListener();
		}

	}

	private boolean isConnected() {
		if (wireless.isConnected()) {
			int connectionType = wireless.getConnectionType();
			// only connection types 2 and 1 are used for downloads
			return connectionType == 2 ||
					connectionType == 1;
		} 
		return false;
	}

	
	/**
	 * getAndSet makes registration idempotent across threads: only the caller that flips false to
	 * true adds the listener.
	 */
	private void registerWirelessListener() {
		if(wirelessListenerRegistered.getAndSet(true)) {
			return;
		}
		wireless.addWirelessListener(this);
	}

	private void unregisterWirelessListener() {
		if(!wirelessListenerRegistered.getAndSet(false)) {
			return;
		}
		wireless.removeWirelessListener(this);
	}
	/**
	 * Removes only from activeRequests, which allows an equal request to be added again; the
	 * pending queue is not touched.
	 */
	private void removeRequest(AudibleDownloadRequest downloadRequest) {
		AudibleSdkUtil.logDebug(LOG, "RemoveAudibleDownloadRequest: " + downloadRequest.toString());
		synchronized(activeRequests) {
			if(activeRequests.contains(downloadRequest)) {
				AudibleSdkUtil.logDebug(LOG, "AudibleDownloadRequest: Removed");
				activeRequests.remove(downloadRequest);
			}
		}
		AudibleSdkUtil.logDebug(LOG, "Number of current processing AudibleDownloadRequest remaining: " + activeRequests.size());
	}
}
