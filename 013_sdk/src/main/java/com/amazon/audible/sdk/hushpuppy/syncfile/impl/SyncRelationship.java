/*
 * Holds an immutable set of seven strings that describes one sync relationship between an ebook
 * and an audiobook. It is built either directly or from a SyncFileDownloadEvent plus a fetched
 * sync file ACR. The constructor rejects any null or empty value, so every instance carries seven
 * non-empty strings. Equality and hashing compare all seven fields in declaration order. Each
 * getter returns one constructor argument exactly as stored, matched by position: the first
 * argument comes back from getAcr and the seventh from getFileName.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.ebook.pl.util.StringUtils;

public class SyncRelationship implements ISyncRelationship {

	private final String eBookAsin;

	private final String eventId;

	private final String eBookGuid;

	private final String syncFileKey;

	/**
	 * The audiobook acr for this relationship
	 */
	private final String audiobookAcr;

	private final String downloadKey;

	private final String syncFileAcr;

	/**
	 * Creates a relationship from the download event and the retrieved sync file acr.
	 *
	 * @param event
	 * @param syncFileAcr
	 * @return the relationship
	 */
	public static SyncRelationship fromEvent(final SyncFileDownloadEvent event, String syncFileAcr) {
		// A null event throws here. Any null or empty value read from the event, or a null or
		// empty syncFileAcr (such as the null a failed parse returns), throws from the constructor
		// instead.
		if (event == null) {
			throw new IllegalArgumentException("SyncDownloadEvent passes is null to adapt from");
		}

		// Positions matter. The constructor only tests for emptiness, so two values swapped in
		// this list would still pass its checks and come back from the wrong getters.
		return new SyncRelationship(event.getEbookAcr(), event.getFormat().toString(), event.getFileName(), // guid
				event.getAsin(), event.getCustomerId(), event.getSyncAcr(), syncFileAcr);
	}

	public SyncRelationship(final String acr, final String asin, final String guid, final String syncFileKey, final String audiobookAcr,
			final String downloadKey, final String filePath) {

		// An empty string is rejected the same as null. Any failing value throws the same
		// exception, so the order of the checks does not change the outcome.
		if (StringUtils.isNullOrEmpty(acr) || StringUtils.isNullOrEmpty(asin) || StringUtils.isNullOrEmpty(guid) || StringUtils.isNullOrEmpty(syncFileKey) || StringUtils.isNullOrEmpty(audiobookAcr)
				|| StringUtils.isNullOrEmpty(downloadKey) || StringUtils.isNullOrEmpty(filePath)) {
			throw new IllegalArgumentException("Required params are null to instantiate ISyncRelationship");
		}

		this.eBookAsin = acr;
		this.eventId = asin;
		this.eBookGuid = guid;
		this.syncFileKey = syncFileKey;
		this.audiobookAcr = audiobookAcr;
		this.downloadKey = downloadKey;
		this.syncFileAcr = filePath;
	}

	@Override
	public String getAcr() {
		return eBookAsin;
	}

	@Override
	public String getAsin() {
		return eventId;
	}

	@Override
	public String getEbookAsin() {
		return eBookGuid;
	}

	@Override
	public String getSyncAsin() {
		return syncFileKey;
	}

	@Override
	public String getCustomerId() {
		return audiobookAcr;
	}

	@Override
	public String getSyncAcr() {
		return downloadKey;
	}

	@Override
	public String getFileName() {
		return syncFileAcr;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		SyncRelationship that = (SyncRelationship) o;

		// Fields are compared one at a time, and the first mismatch returns false. Because of the
		// exact class check above, a subclass instance never equals a SyncRelationship.
		if (eBookAsin != null ? !eBookAsin.equals(that.eBookAsin) : that.eBookAsin != null) return false;
		if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null) return false;
		if (eBookGuid != null ? !eBookGuid.equals(that.eBookGuid) : that.eBookGuid != null) return false;
		if (syncFileKey != null ? !syncFileKey.equals(that.syncFileKey) : that.syncFileKey != null) return false;
		if (audiobookAcr != null ? !audiobookAcr.equals(that.audiobookAcr) : that.audiobookAcr != null) return false;
		if (downloadKey != null ? !downloadKey.equals(that.downloadKey) : that.downloadKey != null) return false;
		return !(syncFileAcr != null ? !syncFileAcr.equals(that.syncFileAcr) : that.syncFileAcr != null);

	}

	@Override
	public int hashCode() {
		// Folds the seven fields in the same order equals compares them, multiplying by 31 at each
		// step, so equal relationships produce equal hashes. A null field would add 0, but the
		// constructor never lets one in.
		int result = eBookAsin != null ? eBookAsin.hashCode() : 0;
		result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
		result = 31 * result + (eBookGuid != null ? eBookGuid.hashCode() : 0);
		result = 31 * result + (syncFileKey != null ? syncFileKey.hashCode() : 0);
		result = 31 * result + (audiobookAcr != null ? audiobookAcr.hashCode() : 0);
		result = 31 * result + (downloadKey != null ? downloadKey.hashCode() : 0);
		result = 31 * result + (syncFileAcr != null ? syncFileAcr.hashCode() : 0);
		return result;
	}
}
