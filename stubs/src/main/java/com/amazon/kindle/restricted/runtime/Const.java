// Stands in for the device framework's class com.amazon.kindle.restricted.runtime.Const.
package com.amazon.kindle.restricted.runtime;

/**
 * The framework's constants of the device: its data directory, read from the system property
 * {@value #DATA_DIRECTORY_PROPERTY} (the launcher sets it), "/var/local/data" on the device.
 */
public final class Const {
    public static final String DATA_DIRECTORY_PROPERTY = "kindle.dataDir";

    private static final Const INSTANCE = new Const();

    private Const() {
    }

    public static Const getInstance() {
        return INSTANCE;
    }

    /**
     * @return the folder where the framework's services keep their data files
     */
    public String getDataDirectory() {
        return System.getProperty(DATA_DIRECTORY_PROPERTY, "/var/local/data");
    }
}
