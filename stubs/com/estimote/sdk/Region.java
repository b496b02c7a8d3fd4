package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Region: a beacon filter by proximity UUID and, when non-null,
 * major and minor. Regions are equal when their identifiers are, so the manager keeps one region
 * per identifier.
 */
public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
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

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && identifier.equals(((Region) other).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
