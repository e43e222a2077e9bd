// Stand-in for the Nokia UI API's DeviceControl: the vibrator is a device, so this only reports
// the request. Only what the game calls is here.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void startVibra(int freq, long duration) {
    System.out.println("vibra " + freq + "% " + duration + " ms");
  }
}
