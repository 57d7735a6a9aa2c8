package com.amazon.audible.sdk.hushpuppy.listeners;

import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.util.AAPStringUtils;
import com.amazon.ebook.util.file.FileNameUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.util.lipc.LipcEvent;
import com.amazon.kindle.util.lipc.LipcEventListener;

import java.io.File;
import java.util.List;

/**
 * Listens to the LIPC event sent after a book is removed from the device.  Checks the file extension
 * of the asset being removed and looks for any sync file relationships in hushpuppy's database and
 * in the device file system.  If any relationships and/or sync files are found they will be
 * removed.
 *
 */
public class RemoveBookLipcListener implements LipcEventListener {

    private static final Log LOG = Log.getLogger(RemoveBookLipcListener.class.getName());

    private final HushpuppyRepository repository;

    private final SyncFileController syncFileController;

    public RemoveBookLipcListener()  {
        this(HushpuppyRepository.getInstance(), SyncFileController.getInstance());
    }

    /**
     * Takes the repository and controller as parameters so they can be supplied instead of the
     * singletons.
     */
    RemoveBookLipcListener(final HushpuppyRepository repository,
                           final SyncFileController syncFileController) {
        this.repository = repository;
        this.syncFileController = syncFileController;
    }

    /**
     * Listens for a RemoveBook LipcEvent.  Looks up the sync relationships of the removed asset
     * and removes their sync files and database entries.
     *
     * @param aLipcEvent MessageControl's LipcEvent object
     */
    public void onLipcEvent(LipcEvent aLipcEvent) {
        // Argument 0 is the removed asset's file name and argument 1 is its ASIN. The file name
        // only decides which lookup is used.
        final boolean removingAax = isAaxFile(aLipcEvent.getStringArg(0));
        final List<ISyncRelationship> relationships = getSyncRelationships(aLipcEvent.getStringArg(1),
                removingAax);

        // Null means the repository lookup failed. In that case no sync file or database entry is
        // touched.
        if (relationships == null || relationships.isEmpty()) {
            return;
        }

        for (ISyncRelationship relationship : relationships) {
            // If no file comes back, that is logged, and the database entry below is still
            // deleted.
            final File syncFile = syncFileController.createSyncFile(relationship, true, null);
            if (syncFile != null) {
                if (!syncFile.delete()) {
                    LOG.error("Failed to delete sync file from disk.");
                }
            } else {
                LOG.error("Cannot remove sync file because one was not found with the specified "
                          + "ISyncRelationship");
            }

            // Each relationship is handled independently. A failed disk or database delete is
            // logged, and the loop moves on to the next relationship.
            try {
                repository.deleteSyncRelationship(relationship);
            } catch (final HushpuppyRepoException repoException) {
                LOG.error("Failed to delete sync relationship from the hushpuppy database.");
            }
        }
    }

    /**
     * Returns whether or not an asset filename contains the aax extension
     *
     * @param filename The name of the asset being removed
     *
     * @return true if the filename contains "aax" extension, false otherwise
     */
    protected boolean isAaxFile(final String filename) {
        String extension = FileNameUtil.t(new File(filename));
        // An empty extension gives false. The comparison ignores case, so AAX and aax both count.
        return !AAPStringUtils.isEmpty(extension) && extension.equalsIgnoreCase("aax");
    }

    /**
     * Get the sync relationship(s) from hushpuppy's database
     *
     * @param bookAsin The asset's asin being deleted
     * @param removingAax whether or not the asset being removed is an "aax" file
     *
     * @return a list of sync relationships
     */
    protected List<ISyncRelationship> getSyncRelationships(final String bookAsin,
                                                           final boolean removingAax) {
        // Stays null if the repository throws, and the caller treats null as having nothing to
        // remove.
        List<ISyncRelationship> relationships = null;
        try {
            if (removingAax) {
                // An aax asset is looked up by ASIN alone. Any other asset uses
                // findSyncRelationships with null as the second argument.
                relationships = repository.findSyncRelationshipsByAsin(bookAsin);
            } else {
                relationships = repository.findSyncRelationships(bookAsin, null);
            }

        } catch (HushpuppyRepoException e) {
            LOG.error("Exception reading sync relationships from the hushpuppy database. "
                    + "Sync file will not be removed.");
        }
        return relationships;
    }
}
