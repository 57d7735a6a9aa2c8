package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.AnnotationsRepoException;
import com.amazon.audible.sdk.annotations.repository.IAudibleAnnotationsRepository;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.todo.util.ToDoHelper;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.osgi.ServiceAccessor;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * Handles a LastPositionHeard todo item. A Last position heard item has the position and time on a
 * title that was last listened to from another device
 */
public class LastPositionHeardToDoHandler extends AbstractAudibleToDoHandler {
    private static final Log LOG = Log.getLogger(LastPositionHeardToDoHandler.class.getSimpleName());

    private static final LogMessage saveErrorMessage = new LogMessage("ErrorSavingLPH", new String[]{"cdeKey", "cdeType"});
    private static final LogMessage payloadErrorMessage = new LogMessage("ErrorExtractingLPHFromPayload",
            new String[]{"cdeKey", "cdeType", "position"});
    private static final LogMessage removeFromSameDeviceMessage = new LogMessage("RemoveLPHFromSameDevice", new String[]{"cdeKey",
            "cdeType"});
    private static final LogMessage catalogEntryMissingMessage2 = new LogMessage("CatalogEntryNotExists", new String[]{"cdeKey"});
    private static final LogMessage lphHandledMessage = new LogMessage("LPHToDoItemSuccess", new String[]{"cdeKey", "position"});

    private static final String actionName = "UPD_LPHD";

    private static final List<String> legacyTopics = Collections.singletonList("legacy.UPD_LPHD.AUDI");

    /**
     * Payload keys read by parseLph. Every key except source_device must hold a decimal string.
     */
    private static final String sourceDeviceKey = "source_device";
    private static final String sequenceKey = "sequence";
    private static final String annotationTimeKey = "annotation_time_utc";
    private static final String ltoKey = "lto";

    private final IAudibleAnnotationsRepository annotationsRepository;
    private final RegistrationHelper registrationHelper;

    /**
     * Uses the shared annotations repository instance and a RegistrationHelper built from the
     * inherited registration service.
     */
    public LastPositionHeardToDoHandler(final ServiceAccessor serviceAccessor) {
        super(serviceAccessor, new ToDoHelper(), MetricsUtils.getInstance());

        annotationsRepository = AudibleAnnotationsRepository.getInstance();
        registrationHelper = new RegistrationHelper(amazonRegistrationService);
    }

    LastPositionHeardToDoHandler(final ServiceAccessor serviceAccessor,
            final IAudibleAnnotationsRepository annotationsRepository, final ToDoHelper toDoHelper,
            final RegistrationHelper registrationHelper, final MetricsUtils metricsUtils) {
        super(serviceAccessor, toDoHelper, metricsUtils);

        this.annotationsRepository = annotationsRepository;
        this.registrationHelper = registrationHelper;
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

        // The inherited cdeKey must be non-empty once the payload is parsed. Every later step uses
        // it for saving, metrics and logs, so an empty key stops handling before the action is
        // read.
        if (StringUtils.isNullOrEmpty(cdeKey)) {
            reportFailure(toDoItem, "emptyCDEKey");
            metricsUtils.logEvent("LphToDo", "CDEKeyNull");
            return false;
        }

        // The starting message is built and written only when debug logging is enabled, even
        // though it is logged at info level.
        if(Log.isDebugEnabled())
            LOG.info(handleToDoMessage, new String[]{"starting", toDoItem.getId(), toDoItem.getTopic()} , null);
        
        final String action = (String) payload.get("action");

        // Upper-casing with Locale.US matches "upd_lphd" as well as "UPD_LPHD", whatever the
        // device locale. A null action is treated as unsupported, and the metric records the null.
        if (action != null && actionName.equals(action.toUpperCase(Locale.US))) {
            if (!checkWhispersyncEnabled(toDoItem, "LphToDo")) {
                return false;
            }
            return processLph(toDoItem, payload);
        }
        else {
            reportFailure(toDoItem, "unsupportedAction");
            recordMetric("LphToDo", "UnsupportedAction", action);
            return false;
        }
    }

    /**
     * Steps run in a fixed order: catalog check, parse, same-device filter, save, notify, submit.
     * The notification and the submission happen only after saveLph succeeds, so listeners are
     * never told about a position that was not stored.
     */
    private boolean processLph(final ToDoItem toDoItem, final JSONObject payload) {
        if (!shouldProcessAnnotations()) {
            // catalogEntryMissingMessage is the inherited log message; catalogEntryMissingMessage2
            // is this class's own info message.
            reportWarning(toDoItem, catalogEntryMissingMessage, "noActionTakenCatalogEntryDoesNotExist");
            metricsUtils.logEventWithAsin("LphToDo", "CatalogEntryNotExists", cdeKey);
            AudibleSdkUtil.logInfo(LOG, catalogEntryMissingMessage2, new String[] { cdeKey }, "Catalog entry does not exist");
            return false;
        }

        final AudibleLPH remoteLph = parseLph(toDoItem, payload);

        if (remoteLph == null) {
            reportFailure(toDoItem, "invalidItemAttributeValue");
            return false;
        }

        // Ignore LPH that came from this same device
        if (isFromSameDevice(remoteLph)) {
            reportWarning(toDoItem, removeFromSameDeviceMessage, "RemoveLPH was generated by the same device.");
            metricsUtils.logEventWithAsin("LphToDo", "LPHFromSameDevice", cdeKey);
            return false;
        }

        try {
            annotationsRepository.saveLph(remoteLph);
        }
        catch (AnnotationsRepoException e) {
            reportError(toDoItem, saveErrorMessage, "Error saving remote LPH");
            metricsUtils.logEventWithAsin("LphToDo", "DBSaveFailed", cdeKey);
            return false;
        }

        audibleNotificationService.dispatchEvent(new NotificationEvent(EventType.REMOTE_LPH_AVAILABLE, remoteLph.getAsin()));
        metricsUtils.logEventWithAsin("LphToDo", "ToDoSuccess", cdeKey);
        toDoHelper.submitWithRetry(toDo, toDoItem, 1, "lphUpdated");
        AudibleSdkUtil.logInfo(LOG, lphHandledMessage, new String[] { cdeKey, String.valueOf(remoteLph.getStartPosition())}, "lph todo item handled");
        return true;
    }

    /**
     * Returns null after recording a PayloadValuesFormatError metric whenever a number is
     * malformed or a value is rejected. processLph then reports invalidItemAttributeValue.
     */
    private AudibleLPH parseLph(ToDoItem toDoItem, JSONObject payload) {
        final long sequence;
        final Date annotationTime;
        final long lto;

        try {
            // A missing key passes null to parseLong, which throws NumberFormatException and is
            // caught below. For example, sequence "4200", annotation_time_utc "60000" and lto "7"
            // give 4200, a Date one minute after the epoch, and version 7.
            sequence = Long.parseLong((String) payload.get(sequenceKey));
            annotationTime = new Date(Long.parseLong((String) payload.get(annotationTimeKey)));
            lto = Long.parseLong((String) payload.get(ltoKey));
        }
        catch (NumberFormatException e) {
            metricsUtils.logEventWithAsin("LphToDo", "PayloadValuesFormatError", cdeKey);
            return null;
        }

        final String sourceDevice = (String) payload.get(sourceDeviceKey);

        final AudibleLPH remoteLph;
        
        try {
            // If the AudibleLPH constructor rejects the values with IllegalArgumentException, a
            // warning is logged and the case is counted like a format error.
            remoteLph = new AudibleLPH(cdeKey, sequence, annotationTime, AnnotationType.REMOTE_LPH);
        }
        catch (IllegalArgumentException e) {
            LOG.warning(payloadErrorMessage, new String[] { cdeKey, cdeType, String.valueOf(sequence) }, 
                    "Illegal values in payload", e);
            metricsUtils.logEventWithAsin("LphToDo", "PayloadValuesFormatError", cdeKey);
            return null;
        }
        
        // The source device is stored in the note field, which isFromSameDevice compares later,
        // and lto becomes the version.
        remoteLph.setNote(sourceDevice);
        remoteLph.setVersion(lto);

        return remoteLph;
    }

    /**
     * A null or empty note never counts as this device. Otherwise the note must equal the
     * registration detail exactly, using case-sensitive String.equals.
     */
    private boolean isFromSameDevice(AudibleLPH remoteLph) {
        return !StringUtils.isNullOrEmpty(remoteLph.getNote())
                && remoteLph.getNote().equals(registrationHelper.getRegistrationDetail());
    }
}
