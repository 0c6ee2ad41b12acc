/*
 * Push alert kinds, each paired with a display name and a distinct single-bit value, so values can
 * be combined and tested as a bitmask. For example, SOS together with OverSpeed is 0x02 | 0x20 =
 * 0x22, and masking with & 0x20 tests for OverSpeed. CustomOne's display name contains a space.
 */
package com.obnonex.ttclive.Tools;

public enum PushNotifications {

    SOS                 (0x02, "SOS"),
    ButteryDisconnect   (0x04, "ButteryDisconnect"),
    GeoFenceIn          (0x08, "GeoFenceIn"),
    GeoFenceOut         (0x10, "GeoFenceOut"),
    OverSpeed           (0x20, "OverSpeed"),
    Vibration           (0x100, "Vibration"),
    LowBattery          (0x200, "LowBattery"),
    GeoLock             (0x400, "GeoLock"),
    AccOn               (0x8000, "AccOn"),
    AccOff              (0x10000, "AccOff"),
    CustomOne           (0x20000, "Custom One");


    private long pushValue;
    private String pushName;

    PushNotifications(long pushValue, String pushName) {
        this.pushValue = pushValue;
        this.pushName = pushName;
    }

    public long getPushValue() {
        return pushValue;
    }

    public String getPushName() {
        return pushName;
    }
}
