package com.amazon.audible.sdk.audiblefile;

import com.amazon.ebook.util.log.Log;

/**
 * Calling the native method first initializes the superclass, which loads the native library. A
 * failed load stops the call.
 */
public class AudibleMetadataHelper extends AudibleMetadataReaderNativeLibraryLoader {
    private static final Log LOG = Log.getLogger(AudibleMetadataHelper.class.getSimpleName());

    /**
     * Reads the metadata of an Audible file.
     * @param fileName Path to the audible file
     * @return AudibleFileMetadata structure describing metadata found in file
     */
    public static native AudibleFileMetadata getAudibleFileMetadata(final String fileName)
            throws AudibleMetaException;
}
