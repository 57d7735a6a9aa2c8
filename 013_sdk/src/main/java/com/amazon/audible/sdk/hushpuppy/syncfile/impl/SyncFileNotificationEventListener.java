package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileController;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileNetworkStrategyFactory;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Registered against the NotificationEvent.DOWNLOAD_SYNC_FILE to listen for sync file download requests.
 *
 */
public class SyncFileNotificationEventListener implements NotificationListener {

    private static final Log LOG = Log.getLogger(SyncFileNotificationEventListener.class.getName());

	/** The thread name on which the requests will be handled */
	private static final String THREAD_NAME = "AudibleSyncFileStrategyDownloadThread";

	private final ISyncFileController controller;

	private final ISyncFileNetworkStrategyFactory strategyFactory;

	private final IHushpuppyRepository repository;

	/** The executor on which the requests will be handled. */
	private final Executor executor;

	/**
	 * Constructor
	 *
	 * @param controller
	 *            the controller
	 */
	public SyncFileNotificationEventListener(final ISyncFileController controller) {
		// The default executor submits each task to the shared ThreadPool under THREAD_NAME.
		this(controller, SyncFileNetworkStrategyFactory.getInstance(), HushpuppyRepository.getInstance(),
				runnable -> ThreadPool.getInstance().submit(runnable, THREAD_NAME));
	}

	/**
	 * Constructor - package private
	 *
	 * @param controller
	 *            the controller
	 * @param strategyFactory
	 *            the strategy factory
	 * @param repository
	 *            the repository
	 * @param executor
	 *            the executor
	 */
	SyncFileNotificationEventListener(final ISyncFileController controller, final SyncFileNetworkStrategyFactory strategyFactory, final IHushpuppyRepository repository,
			final Executor executor) {
		this.controller = controller;
		this.strategyFactory = strategyFactory;
		this.repository = repository;
		this.executor = executor;
	}

	@Override
	public void onEvent(final NotificationEvent notificationEvent) {
		// Null events and events of any other type are dropped before anything is queued.
		if (notificationEvent == null) {
			LOG.error("Empty Event invoked");
			return;
		}

		if (notificationEvent.getType() != EventType.DOWNLOAD_SYNC_FILE) {
			LOG.error("Unexpected eventtype recevied, dropping it.");
			return;
		}

		// The disk check and the download both run on the executor, so onEvent returns without
		// touching the repository or the file system.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Assumes a DOWNLOAD_SYNC_FILE event carries a SyncFileDownloadEvent. Other data
				// makes the cast throw ClassCastException on the executor thread.
				SyncFileDownloadEvent downloadSyncDownloadEvent = (SyncFileDownloadEvent) notificationEvent.getData();
				AudibleSdkUtil.logDebug(LOG, "Receieved SyncFileDownloadEvent. Checking if SyncFile already exists on the disk");

				// Drop the request if a non-empty sync file already exists for any known relationship of this ebook.
				List<ISyncRelationship> syncReletionships = getSyncRelationships(downloadSyncDownloadEvent.getEbookAcr(), downloadSyncDownloadEvent.getFileName());
				if(syncReletionships != null && !syncReletionships.isEmpty()){
					AudibleSdkUtil.logDebug(LOG, "SyncRelationship exists for this SyncDownloadEvent. Check the existence of SyncFile");
					for (ISyncRelationship syncRelationship : syncReletionships) {
						final File syncFileObj = controller.createSyncFile(syncRelationship, true, null);
						// A zero-length file counts as absent, so the download still proceeds.
						if(null != syncFileObj && syncFileObj.exists() && syncFileObj.length() >0){
							LOG.error("Sync file already exists for this ebook Asin and GUID. Dropping the request to re-download Sync File. Remove the ebook and download it again to download a new sync file.");
							return;
						}
					}
				}

				AudibleSdkUtil.logDebug(LOG, "Finished checking: Sync file does not exist, Passing request of downlaod sync file to SyncFileNetworkStrategyFactory");
				LOG.info("Finished checking for sync file a");
				// start() runs on this executor thread.
				strategyFactory.createDownloadStrategy(downloadSyncDownloadEvent).start();
			}
		});
	}

	/**
	 * Reads the sync relationships for the ebook from the repository.
	 *
	 * @param ebookAsin
	 *            the ebook asin
	 * @param ebookGuid
	 *            the ebook guid
	 * @return list of sync relationships, or null if they could not be read
	 */
	protected List<ISyncRelationship> getSyncRelationships(String ebookAsin, String ebookGuid) {

		// A repository failure yields null. The caller treats null the same as no relationships,
		// so the download goes ahead.
		List<ISyncRelationship> retValue = null;
		try {
			retValue = repository.findSyncRelationships(ebookAsin, ebookGuid);
		} catch (HushpuppyRepoException e) {
			LOG.error("Exception reading sync relationships from the hushpuppy database. Sync file will not be removed.");
		}
		return retValue;
	}

}
