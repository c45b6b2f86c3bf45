/*
 * Device stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * This emulated phone has no vibra motor or backlight to drive: each call prints one line, so a
 * run shows what the phone was asked.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibra on, frequency " + frequency + ", " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("DeviceControl: vibra off");
    }

    /**
     * No range check on light or level, unlike Nokia's, which throws.
     */
    public static void setLights(int light, int level) {
        System.out.println("DeviceControl: lights " + light + " at level " + level);
    }
}
