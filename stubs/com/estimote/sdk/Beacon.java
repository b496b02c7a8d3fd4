/*
 * Keeps no RSSI, unlike the SDK's Beacon, which reports it.
 */
package com.estimote.sdk;

/** Stand-in for the Estimote SDK's Beacon: one iBeacon sighting. */
public class Beacon {

    private final String proximityUUID;
    private final String macAddress;
    private final int major;
    private final int minor;

    public Beacon(String proximityUUID, String macAddress, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
    }

    /** Lower-case, with dashes. */
    public String getProximityUUID() {
        return proximityUUID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
