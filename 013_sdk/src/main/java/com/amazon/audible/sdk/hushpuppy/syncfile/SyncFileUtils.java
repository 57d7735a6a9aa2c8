package com.amazon.audible.sdk.hushpuppy.syncfile;

import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;

import java.io.File;

/**
 * Names and finds the sync files on the device. A full sync file is named after its acr, a partial one after
 * its base name (the ebook acr) and the audiobook ASIN, with the ".sync" suffix, in the syncfiles folder of
 * the Audible directory.
 */
public final class SyncFileUtils {

    private static final Log LOG = Log.getLogger(SyncFileUtils.class.getName());

    private static final String SYNC_FILE_FOLDER = AudibleSdkUtil.getAudibleDirectory() + "/syncfiles";

    private static final String SYNC_FILE_SUFFIX = ".sync";

    private static final char ACR_SEPARATOR = '!';

    private SyncFileUtils() {
    }

    /**
     * Builds the absolute file name of a sync file.
     *
     * @param syncFileAcr
     *            the acr of the sync file, names a full sync file
     * @param retrieveFullSyncFile
     *            true for the full sync file, false for the partial one
     * @param syncFileBaseName
     *            the base name of a partial sync file
     * @param asin
     *            the audiobook ASIN, names a partial sync file
     * @param createFolder
     *            true to create the sync file folder if it does not exist yet
     * @return the absolute file name, or null if the names needed are missing or the folder cannot be created
     */
    public static String buildSyncFileName(final String syncFileAcr, final boolean retrieveFullSyncFile,
                                           final String syncFileBaseName, final String asin, final boolean createFolder) {
        final String name;
        if (retrieveFullSyncFile) {
            name = syncFileAcr;
        } else {
            name = StringUtils.isNullOrEmpty(syncFileBaseName) || StringUtils.isNullOrEmpty(asin)
                    ? null : syncFileBaseName + '-' + asin;
        }
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }

        final File folder = new File(SYNC_FILE_FOLDER);
        if (createFolder && !folder.isDirectory() && !folder.mkdirs()) {
            LOG.error("Unable to create the sync file folder " + folder.getPath());
            return null;
        }
        return new File(folder, name + SYNC_FILE_SUFFIX).getAbsolutePath();
    }

    /**
     * Returns the sync file of the given name if it is on the device.
     *
     * @param fileName
     *            an absolute file name, a sync file name, or the acr of a full sync file
     * @return the sync file, or null if there is no such file
     */
    public static File getExistingSyncFile(final String fileName) {
        if (StringUtils.isNullOrEmpty(fileName)) {
            return null;
        }
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(SYNC_FILE_FOLDER, fileName.endsWith(SYNC_FILE_SUFFIX) ? fileName : fileName + SYNC_FILE_SUFFIX);
        }
        return file.isFile() ? file : null;
    }

    /**
     * Tells whether the sync file of the given name is on the device.
     *
     * @param fileName
     *            an absolute file name, a sync file name, or the acr of a full sync file
     * @return true if the sync file exists
     */
    public static boolean syncFileExists(final String fileName) {
        return getExistingSyncFile(fileName) != null;
    }

    /**
     * Returns the ASIN that an acr of the form "prefix!ASIN" names.
     *
     * @param acr
     *            the acr
     * @return the part after the last '!', the acr itself if it has none
     */
    public static String getAcrAsin(final String acr) {
        if (StringUtils.isNullOrEmpty(acr)) {
            return acr;
        }
        return acr.substring(acr.lastIndexOf(ACR_SEPARATOR) + 1);
    }
}
