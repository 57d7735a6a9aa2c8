package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.sdk.annotations.AnnotationsUpdater;
import com.amazon.audible.sdk.annotations.sidecar.AnnotationsUpdaterException;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.todo.util.ToDoHelper;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.osgi.ServiceAccessor;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * Handles a todo item that has an action related to
 * updating/adding annotations of a title.
 */
public class UpdateAnnotationsToDoHandler extends AbstractAudibleToDoHandler {
	private static final Log LOG = Log.getLogger(UpdateAnnotationsToDoHandler.class.getSimpleName());

	private static final LogMessage updateFailedMessage = new LogMessage("UpdateAnnotationsFailed", new String[]{"cdeKey", "cdeType"});
	private static final LogMessage catalogEntryMissingMessage3 = new LogMessage("CatalogEntryNotExists", new String[] {"cdeKey"});
	private static final LogMessage updateSuccessMessage = new LogMessage("UpdateAnnotationsToDoSuccess", new String[] {"cdeKey"});
	
	private static final String actionName = "UPD_ANOT";

	private static final List<String> legacyTopics = Collections.singletonList("legacy.UPD_ANOT.AUDI");

	/**
	 * A fixed file format passed to every update. The protocol version comes from
	 * AudibleSdkUtil.getDefaultVersion at call time.
	 */
	private static final String annotationFormat = "AAX_22_32";

	private final AnnotationsUpdater annotationsUpdater;

	/**
	 * Create new UpdateAnnotationsToDoHandler with default dependencies
	 * 
	 * @param serviceAccessor
	 */
	public UpdateAnnotationsToDoHandler(final ServiceAccessor serviceAccessor) {
		super(serviceAccessor, new ToDoHelper(), MetricsUtils.getInstance());

		// Each handler built through this constructor owns its own AnnotationsUpdater.
		annotationsUpdater = new AnnotationsUpdater();
	}

	UpdateAnnotationsToDoHandler(ServiceAccessor serviceAccessor, final AnnotationsUpdater annotationUpdater,
			final ToDoHelper toDoHelper, final MetricsUtils metricsUtils) {
		super(serviceAccessor, toDoHelper, metricsUtils);

		this.annotationsUpdater = annotationUpdater;
	}

	@Override
	protected List<String> getSupportedTopics() {
		return legacyTopics;
	}

	public boolean handleItem(final ToDoItem toDoItem) {
		final JSONObject payload = parsePayload(toDoItem);

		//errors already reported if null
		if (payload == null) {
			return false;
		}

		// An empty key is rejected before the action is read, so no update is ever attempted
		// without one.
		if (StringUtils.isNullOrEmpty(cdeKey)) {
			reportFailure(toDoItem, "emptyCDEKey");
			metricsUtils.logEvent("UpdateAnnotationsToDo", "CDEKeyNull");
			return false;
		}

		// Logged at info level, but only when debug logging is enabled.
		if(Log.isDebugEnabled())
			LOG.info(handleToDoMessage, new String[]{"starting", toDoItem.getId(), toDoItem.getTopic()} , null);

		final String action = (String) payload.get("action");

		// Upper-casing with Locale.US makes the match case-insensitive without depending on the
		// device locale. A null action falls through to the unsupported branch.
		if (action != null && actionName.equals(action.toUpperCase(Locale.US))) {
			// Unlike LastPositionHeardToDoHandler, this handler checks the catalog before
			// Whispersync, so a missing entry is reported even when Whispersync is off.
			if (!shouldProcessAnnotations()) {
				reportWarning(toDoItem, catalogEntryMissingMessage, "noActionTakenCatalogEntryDoesNotExist");
				metricsUtils.logEventWithAsin("UpdateAnnotationsToDo", "CatalogEntryNotExists", cdeKey);
				AudibleSdkUtil.logInfo(LOG, catalogEntryMissingMessage3, new String[] { cdeKey }, "Catalog entry does not exist");
				return false;
			}
			
			if (!checkWhispersyncEnabled(toDoItem, "UpdateAnnotationsToDo")) {
				return false;
			}
			
			return updateAnnotations(toDoItem);
        } else { // unsupported action
            reportFailure(toDoItem, "unsupportedAction");
            recordMetric("UpdateAnnotationsToDo", "UnsupportedAction", action);
            return false;
        }
	}

	/**
	 * Returns false without submitting the item when the updater throws
	 * AnnotationsUpdaterException. Other runtime exceptions are not caught here.
	 */
	private boolean updateAnnotations(ToDoItem toDoItem) {
		String protocolVersion = AudibleSdkUtil.getDefaultVersion();
		String fileFormat = annotationFormat;

		try {
			annotationsUpdater.updateAnnotations(cdeKey, cdeType, fileFormat, protocolVersion,
					false);
		}
		catch (AnnotationsUpdaterException e) {
		    reportError(toDoItem, updateFailedMessage, "Error when updating the annotations");
			metricsUtils.logEventWithAsin("UpdateAnnotationsToDo", "DBSaveFailed", cdeKey);
			return false;
		}
		// The item is submitted before the success metric and the log entry are written.
		toDoHelper.submitWithRetry(toDo, toDoItem, 1, "annotationsUpdated");
		metricsUtils.logEventWithAsin("UpdateAnnotationsToDo", "ToDoSuccess", cdeKey);
		AudibleSdkUtil.logInfo(LOG, updateSuccessMessage, new String[] {cdeKey}, "update annotations todo item handled");
		return true;
	}
}
