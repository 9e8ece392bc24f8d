// Stand-in for the Nokia UI device control, which no registry serves: the phone's lights and
// vibrator are not rebuilt; each call prints one line with its arguments.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra " + freq + " " + duration);
    }
}
