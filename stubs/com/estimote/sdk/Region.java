package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Region: a beacon filter by proximity UUID and, when non-null,
 * major and minor. Equality is identity, since callers may reuse one identifier for many regions.
 */
public class Region {

    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }
}
