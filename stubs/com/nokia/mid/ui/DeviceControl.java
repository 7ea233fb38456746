/*
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves it): the emulated device has no
 * backlight to set, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }
}
