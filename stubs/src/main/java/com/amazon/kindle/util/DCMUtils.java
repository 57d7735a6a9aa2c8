// Stands in for the device framework's class com.amazon.kindle.util.DCMUtils.
package com.amazon.kindle.util;

import java.io.File;

/**
 * Helpers of the device's content manager about content files.
 */
public final class DCMUtils {
    private DCMUtils() {
    }

    /**
     * Looks in the Audible folder (the system property "audible.dir", else /mnt/us/audible) for the file of a
     * content, named as downloads name it: "TITLE_KEY.aax", or "TITLE_KEY_sample.aax" for a sample (type AUSP).
     *
     * @return the file's path, or null if there is none
     */
    public static String getContentPathIfExists(String cdeKey, String cdeType) {
        String ending = "_" + cdeKey + ("AUSP".equals(cdeType) ? "_sample" : "") + ".aax";
        File[] files = new File(System.getProperty("audible.dir", "/mnt/us/audible"))
                .listFiles((dir, name) -> name.endsWith(ending));
        return files == null || files.length == 0 ? null : files[0].getPath();
    }
}
