// Stands in for the device framework's class com.amazon.ebook.util.file.FileNameUtil.
package com.amazon.ebook.util.file;

import java.io.File;

/**
 * File name helpers of the framework.
 */
public final class FileNameUtil {
    private FileNameUtil() {
    }

    /**
     * @return the extension of the file's name (after the last dot), or "" if it has none
     */
    public static String t(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the name with every character that a file name on the device can't hold replaced by '_'
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
