// Stands in for the device framework's class com.amazon.kindle.util.devicecontrols.DevicePolicyUtils.
package com.amazon.kindle.util.devicecontrols;

/**
 * Tells whether parental controls restrict an action on the device. This stand-in device has no parental
 * controls set up.
 */
public final class DevicePolicyUtils {
    /**
     * Who controls an action.
     */
    public enum ControlStatus {
        NONE, PARENTAL_CONTROLS, FREETIME_CONTROLS
    }

    private DevicePolicyUtils() {
    }

    public static ControlStatus getControlStatusForAction(String action) {
        return ControlStatus.NONE;
    }

    /**
     * @return who controls the device as a whole: no one on this device
     */
    public static ControlStatus getControlStatus() {
        return ControlStatus.NONE;
    }
}
