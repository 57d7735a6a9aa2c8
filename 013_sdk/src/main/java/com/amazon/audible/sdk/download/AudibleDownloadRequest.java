/*
 * Holds the fixed parameters of one HTTP request together with a thread-safe cancel flag. Equality
 * and hashing use the six request parameters but not the listener or cancel state, which is how
 * the manager recognises a repeated request. Cancellation is one-way, and the manager reads it
 * between the steps of a transfer.
 */
package com.amazon.audible.sdk.download;

import com.amazon.audible.sdk.download.listeners.AudibleDownloadListener;
import com.amazon.ebook.util.net.HTTPUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudibleDownloadRequest {
    private final String url;
    private final String requestBody;
    private final HTTPUtil.ContentEncoding contentEncoding;
    private final String outFilePath;
    private final String inputFilePath;
    private final boolean isPut;
    private final AudibleDownloadListener listener;
    /**
     * Atomic so a cancel from a caller's thread is seen by the worker thread that polls
     * isCancelled.
     */
    private final AtomicBoolean cancelled;
    
    public AudibleDownloadRequest(String url, String requestBody, HTTPUtil.ContentEncoding contentEncoding, String outFilePath, String inputFilePath, boolean isPut, AudibleDownloadListener listener) {
        super();
        this.cancelled = new AtomicBoolean(false);
        this.url = url;
        this.requestBody = requestBody;
        this.contentEncoding = contentEncoding;
        this.outFilePath = outFilePath;
        this.inputFilePath = inputFilePath;
        this.isPut = isPut;
        this.listener = listener;
    }
    
    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }
    /**
     * @return the requestBody
     */
    public String getRequestBody() {
        return requestBody;
    }
    /**
     * @return the contentEncoding
     */
    public HTTPUtil.ContentEncoding getContentEncoding() {
        return contentEncoding;
    }
    /**
     * @return the outFilePath
     */
    public String getOutFilePath() {
        return outFilePath;
    }
    /**
     * @return the inputFilePath
     */
    public String getInputFilePath() {
        return inputFilePath;
    }
    /**
     * @return the isPut
     */
    public boolean isPut() {
        return isPut;
    }
    /**
     * @return the listener
     */
    public AudibleDownloadListener getListener() {
        return listener;
    }
    
    /**
     * There is no way to clear the flag; a running transfer stops at the manager's next check, not
     * at once.
     */
    public void cancel() {
        cancelled.set(true);
    }
    
    public boolean isCancelled() {
        return cancelled.get();
    }
    
    /**
     * Requests with different listeners compare equal when all six parameters match; null or any
     * other type falls through to Object.equals, which is false for them.
     */
    @Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof AudibleDownloadRequest)) {
			return super.equals(o);
		}
		AudibleDownloadRequest other = (AudibleDownloadRequest) o;
		return Objects.equals(url, other.url) &&
				Objects.equals(requestBody, other.requestBody) &&
				Objects.equals(contentEncoding, other.contentEncoding) &&
				Objects.equals(outFilePath, other.outFilePath) &&
				Objects.equals(inputFilePath, other.inputFilePath) &&
				isPut == other.isPut;
	}
    
    /**
     * Uses exactly the fields compared in equals, so hashed lookups agree with equals.
     */
    @Override
    public int hashCode() {
    	return Objects.hash(url, requestBody, contentEncoding, outFilePath, inputFilePath, isPut);
    }
    
    /**
     * Unlike equals, also prints the listener and the cancel flag, which helps tell apart equal
     * requests in the duplicate-check logs.
     */
    @Override
	public String toString() {
		return "AudibleDownloadRequest [url=" + url + ", requestBody="
				+ requestBody + ", contentEncoding=" + contentEncoding
				+ ", outFilePath=" + outFilePath + ", inputFilePath="
				+ inputFilePath + ", isPut=" + isPut + ", listener="
				+ listener + ", isCancelled=" + cancelled
				+ "]";
	}
}
