// Stands in for the device framework's class com.amazon.kindle.device.PowerManagementStateEvent.
package com.amazon.kindle.device;

/**
 * A change of the device's power state, named as the device names it ("suspending", "wakeupFromSuspend", ...).
 */
public class PowerManagementStateEvent {
    private final String stateChange;

    public PowerManagementStateEvent(String stateChange) {
        this.stateChange = stateChange;
    }

    /**
     * @return the name of the change
     */
    public String bQQ() {
        return stateChange;
    }
}
