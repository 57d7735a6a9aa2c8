/*
 * Keeps separate database files for each household profile by swapping files on disk when the
 * household service reports a change. Once HouseholdService is found, the instance registers
 * itself as a listener. onHouseholdEvent then turns a switch event into switchProfile and a
 * deletion event into deleteProfile. A switch walks three database types in order. For each one it
 * closes the database, copies the active file (the path built with "default") to the previous
 * profile's saved path, and deletes the active file. It then moves the new profile's saved file
 * into the active path, or initializes a fresh one. Deletion removes one saved file for the given
 * profile.
 */
package com.amazon.audible.sdk.profile.household;

import com.amazon.audible.sdk.database.AbstractDatabase;
import com.amazon.audible.sdk.database.AudibleDBConstants;
import com.amazon.audible.sdk.database.AudibleDatabase;
import com.amazon.audible.sdk.database.AudibleMetadataDBConstants;
import com.amazon.audible.sdk.database.AudibleMetadataDatabase;
import com.amazon.audible.sdk.database.HushpuppyDBConstants;
import com.amazon.audible.sdk.database.HushpuppyDatabase;
import com.amazon.audible.sdk.util.FileUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.text.format.MessageFormat;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdEvent;
import com.amazon.kindle.profile.household.HouseholdListener;
import com.amazon.kindle.profile.household.HouseholdProfileSwitchEvent;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.util.osgi.AbstractSimpleService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

/**
 * Default implementation of AudibleHouseholdManagementService
 */
public class AudibleHouseholdManagementServiceImpl extends AbstractSimpleService implements AudibleHouseholdManagementService, HouseholdListener {

    private static final Log LOG = Log.getLogger(AudibleHouseholdManagementServiceImpl.class.getSimpleName());

    /**
     * Log message ids, each with the names of the values it carries. The String arrays passed at
     * each log call must give those values in the same order.
     */
    private static final LogMessage onHouseholdEventMessage = new LogMessage("OnHouseholdEvent", new String[]{"eventType"});
    private static final LogMessage profileDeleteFailedMessage = new LogMessage("ProfileDeletedAudibleFileCouldNotBeDeleted", new String[]{"error"});
    private static final LogMessage originalFileMissingMessage = new LogMessage("AudibleOriginalFileDoesNotExist", new String[]{"databaseType", "error"});
    private static final LogMessage originalFileStillMissingMessage = new LogMessage("AudibleOriginalFileStillDoesNotExist", new String[]{"databaseType", "error"});
    private static final LogMessage originalFileDeleteFailedMessage = new LogMessage("AudibleOriginalFileCouldNotBeDeleted", new String[]{"databaseType", "error"});
    private static final LogMessage newProfileFileMissingMessage = new LogMessage("AudibleNewProfileFileDoesNotExist", new String[]{"databaseType", "error"});
    private static final LogMessage profileSwitchSuccessMessage = new LogMessage("AudibleSuccessfulProfileSwitch", new String[]{"databaseType"});
    private static final LogMessage activatingProfileMessage = new LogMessage("ActivatingNewProfile", new String[]{"newProfileRole", "previousProfileRole"});
    private static final LogMessage householdServiceNotFoundMessage = new LogMessage("HouseholdServiceNotFound");

    /**
     * Fills the path templates to name the active database files. It is also the one profile id
     * that deleteProfile refuses, since formatting the template with it would name the active file
     * itself.
     */
    private static final String DEFAULT = "default";
    /**
     * Both stay null until dependenciesSatisfied runs, and the switch and delete paths depend on
     * them being set.
     */
    private FileUtils fileUtils;
    private HouseholdService householdService;

    @Override
    protected Class[] getDependencies() {
        // HouseholdService is the only declared dependency. dependenciesSatisfied then fetches it
        // from Framework.
        return new Class[] { HouseholdService.class };
    }

    @Override
    protected void dependenciesSatisfied() {
        fileUtils = new FileUtils();
        householdService = (HouseholdService) Framework.getService(HouseholdService.class);
        // A missing service is logged and thrown, and in that case this object is never registered
        // as a listener.
        if (householdService == null) {
            LOG.error(householdServiceNotFoundMessage);
            throw new AudibleHouseholdManagementServiceException(householdServiceNotFoundMessage.getId());
        }
        // Registration comes last, so events can only reach this object once fileUtils and
        // householdService both hold values.
        householdService.addHouseholdListener(this);
    }

    @Override
    public synchronized void switchProfile(final Profile newProfile, final Profile previousProfile) throws AudibleHouseholdManagementServiceException {
        if (newProfile == null || previousProfile == null) {
            // The message states which argument is null. For a null new profile and a non-null
            // previous one it reads "New profile is null and Previous profile is not null".
            final String message = String.format(
                    "None of the profiles can be null. New profile is%s null and Previous profile is%s null",
                    newProfile == null ? "" : " not", previousProfile == null ? "" : " not");
            LOG.error(message);
            throw new AudibleHouseholdManagementServiceException(message);
        }

        String newProfileId = newProfile.aQu();
        String previousProfileId = previousProfile.aQu();
        // Equal aQu() values would format each template to the same saved path for both profiles.
        // In that case nothing is moved and no database is closed.
        if (newProfileId.equals(previousProfileId)) {
            LOG.info("Both profile are of the same customer. Ignoring the profile activation");
            return;
        }

        Profile.HouseholdRole newProfileRole = newProfile.getHouseholdRole();
        Profile.HouseholdRole previousProfileRole = previousProfile.getHouseholdRole();
        // Roles are only logged; they do not change which files are moved.
        LOG.info(activatingProfileMessage, new String[]{newProfileRole.name(), previousProfileRole.name()}, null);

        switchAllDatabases(newProfile, previousProfile);
    }

    @Override
    public void deleteProfile(final String profileId) throws AudibleHouseholdManagementServiceException {
        if (StringUtil.isNullOrEmpty(profileId)) {
            String message = "The profileId cannot be null or empty";
            LOG.error(message);
            throw new AudibleHouseholdManagementServiceException(message);
        }

        if (DEFAULT.equals(profileId)) {
            String message = "The 'default' profile cannot be deleted. Switch to another profile and try again.";
            LOG.error(message);
            throw new AudibleHouseholdManagementServiceException(message);
        }

        // Only the file built from the first DatabaseType's template is removed here. The saved
        // files of the other two types stay on disk.
        String audibleDatabasePathTemplate = AudibleDBConstants.USER_DB_PATH_TEMPLATE;
        String audibleDatabasePath = MessageFormat.format(audibleDatabasePathTemplate, new Object[]{profileId});
        Path previousProfileDatabasePath = Paths.get(audibleDatabasePath);
        try {
            // A failed delete is logged as a warning and not rethrown, so the call still returns
            // normally.
            fileUtils.deleteFile(previousProfileDatabasePath);
        } catch (IOException e) {
            LOG.warning(profileDeleteFailedMessage, new String[]{e.getMessage()}, null, e);
        }
    }

    private void switchAllDatabases(Profile newProfile, Profile previousProfile) {
        // Types are switched one after another. An exception from one type stops the types after
        // it, while the earlier ones stay switched.
        switchDatabase(DatabaseType.AUDIBLE, newProfile, previousProfile);
        switchDatabase(DatabaseType.AUDIBLE_METADATA, newProfile, previousProfile);
        switchDatabase(DatabaseType.HUSHPUPPY, newProfile, previousProfile);
    }

    // Saves the active database file for the previous profile and puts the new profile's saved file in its place
    private void switchDatabase(final DatabaseType databaseType, final Profile newProfile, final Profile previousProfile) {
        String databasePathTemplate = databaseType.getDatabasePath();
        // The supplier returns that type's getInstance result, so close and initialize below act
        // on that instance.
        AbstractDatabase database = databaseType.getDatabaseSupplier().get();

        // current Profile database Path
        String currentProfileDatabasePath = MessageFormat.format(databasePathTemplate, new Object[]{DEFAULT});
        // All three paths come from one template. Filled with "default" it names the active file;
        // filled with a profile's aQu() value it names that profile's saved copy. For a template
        // of the form dir/{0}.db these would be dir/default.db and dir/<value>.db.
        Path originalDatabasePath = Paths.get(currentProfileDatabasePath);

        // new Profile database Path
        String newProfileDatabasePath = MessageFormat.format(databasePathTemplate, new Object[]{newProfile.aQu()});

        // previous Profile database Path
        String previousProfileDatabasePath = MessageFormat.format(databasePathTemplate, new Object[]{previousProfile.aQu()});
        Path previousProfileDatabasePathObject = Paths.get(previousProfileDatabasePath);

        // close the database
        database.close();

        // copy the original database file to the saved path for the previous profile
        try {
            // Runs after close(), so the active file is copied while the database is closed. This
            // saved copy is what a later switch back to the previous profile moves into place.
            fileUtils.copyFile(originalDatabasePath, previousProfileDatabasePathObject, true);
        } catch (IOException e) {
            LOG.info(originalFileMissingMessage, new String[]{databaseType.name(), e.getMessage()}, null, e);
            // initialize the database file and retry the copy
            database.initialize();
            try {
                fileUtils.copyFile(originalDatabasePath, previousProfileDatabasePathObject, true);
            } catch (IOException ex) {
                // A second failure ends the whole switch with an exception that carries the log id
                // and the IOException as cause. Later database types are not touched.
                LOG.info(originalFileStillMissingMessage, new String[]{databaseType.name(), ex.getMessage()}, null, ex);
                throw new AudibleHouseholdManagementServiceException(originalFileStillMissingMessage.getId(), ex);
            }
        }

        // delete the original database file
        try {
            // A failed delete is only a warning. The move or initialize below still targets the
            // same active path.
            fileUtils.deleteFile(originalDatabasePath);
        } catch (IOException e) {
            LOG.warning(originalFileDeleteFailedMessage, new String[]{databaseType.name(), e.getMessage()}, null, e);
        }

        // move the database from the saved location of the new Profile
        Path newProfileDatabasePathObject = Paths.get(newProfileDatabasePath);

        // check if the new profile Database file exists before attempting to move it
        if(Files.exists(newProfileDatabasePathObject)) {
            // move new profile Database file
            try {
                // Moving leaves no saved copy for the new profile. The next switch away recreates
                // it by copying the active file to this profile's saved path.
                fileUtils.moveFile(newProfileDatabasePathObject, originalDatabasePath, true);
            } catch (IOException e) {
                LOG.info(newProfileFileMissingMessage, new String[]{databaseType.name(), e.getMessage()}, null, e);
                // fall back to copying the saved file so it stays intact
                try {
                    fileUtils.copyFile(newProfileDatabasePathObject, originalDatabasePath, true);
                } catch (IOException ex) {
                    LOG.info(newProfileFileMissingMessage, new String[]{databaseType.name(), ex.getMessage()}, null, ex);
                    // Both the move and the copy failed. The old active file was already copied
                    // away and, unless its delete failed, removed, so the active path may now hold
                    // no file.
                    throw new AudibleHouseholdManagementServiceException(newProfileFileMissingMessage.getId(), ex);
                }
            }
        } else {
            // With no saved file, the new profile starts from whatever initialize() sets up at the
            // active path.
            database.initialize();
        }

        LOG.warning(profileSwitchSuccessMessage, new String[]{databaseType.name()}, "Profile switched successfully");
    }

    /**
     * Pairs each database's path template with a supplier of its instance, so switchDatabase can
     * treat all three the same way.
     */
    private enum DatabaseType {
        AUDIBLE(AudibleDBConstants.USER_DB_PATH_TEMPLATE, AudibleDatabase::getInstance),
        AUDIBLE_METADATA(AudibleMetadataDBConstants.USER_DB_PATH_TEMPLATE, AudibleMetadataDatabase::getInstance),
        HUSHPUPPY(HushpuppyDBConstants.USER_DB_PATH_TEMPLATE, HushpuppyDatabase::getInstance);

        private String databasePath;
        private Supplier<AbstractDatabase> databaseSupplier;

        DatabaseType(String databasePath, Supplier<AbstractDatabase> supplier) {
            this.databasePath = databasePath;
            this.databaseSupplier = supplier;
        }

        public String getDatabasePath() {
            return databasePath;
        }

        public Supplier<AbstractDatabase> getDatabaseSupplier() {
            return databaseSupplier;
        }
    }

    @Override
    public void onHouseholdEvent(HouseholdEvent householdEvent) {
        LOG.info(onHouseholdEventMessage, new String[]{householdEvent.getEvent().name()}, null);
        // Only switch and deletion events cause work; any other event type is just logged.
        // Exceptions from switchProfile or deleteProfile leave this method uncaught.
        if(HouseholdEvent.Event.PROFILE_SWITCHED == householdEvent.getEvent()) {
            LOG.info("OnProfileSwitchedEvent");
            final HouseholdProfileSwitchEvent profileSwitchEvent = (HouseholdProfileSwitchEvent) (Object) householdEvent;
            switchProfile(profileSwitchEvent.getProfile(), profileSwitchEvent.getPreviousProfile());
        } else if(HouseholdEvent.Event.PROFILE_DELETED == householdEvent.getEvent()) {
            LOG.info("OnProfileDeletedEvent");
            // For deletion events the data object is taken to be the profile id String. Anything
            // else fails the cast with ClassCastException.
            final String profileId = (String) householdEvent.getData();
            deleteProfile(profileId);
        }
    }
}
