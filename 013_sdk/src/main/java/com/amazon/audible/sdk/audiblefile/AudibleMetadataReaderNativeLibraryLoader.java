/*
 * Loads the native metadata reader library once, when this class is first initialized, so that
 * subclasses declaring native methods have it bound before any of those methods run.
 */
package com.amazon.audible.sdk.audiblefile;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;

public class AudibleMetadataReaderNativeLibraryLoader {
    private static final Log LOG = Log.getLogger(AudibleMetadataReaderNativeLibraryLoader.class.getSimpleName());

    private static final String LIBRARY_NAME = "audioMetadataReaderE";
    private static final LogMessage LOAD_FAILED_MESSAGE = new LogMessage(
            "audioMetaReaderLoadFailed", new String[] { "reason" });

    /**
     * Static class initializer to load the native metadata reader library
     * used by the subclasses
     */
    static {
        try {
            System.loadLibrary(LIBRARY_NAME);
        }
        catch (final UnsatisfiedLinkError e) {
            LOG.info(LOAD_FAILED_MESSAGE, new String[] { "Failed to Load audioMetadataReader library" },
                  e.getMessage());
            // An unchecked exception thrown from a static block fails class initialization, so the
            // code that first touches a subclass gets an ExceptionInInitializerError wrapping this
            // exception.
            throw new AudibleMetaException("Failed to load audibleMetadataReaderE library");
        }
    }
}
