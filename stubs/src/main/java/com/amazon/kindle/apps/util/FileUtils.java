// Stands in for the device framework's class com.amazon.kindle.apps.util.FileUtils.
package com.amazon.kindle.apps.util;

import java.io.File;

/**
 * File helpers of the reader's apps.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * @return true if a file or folder exists at the path
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
