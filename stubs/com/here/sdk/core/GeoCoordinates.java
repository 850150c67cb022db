/*
 * Stand-in for the HERE SDK's GeoCoordinates: a point, with its great-circle distance to another (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class GeoCoordinates {
    private static final double EARTH_RADIUS_IN_METERS = 6371000;

    public final double latitude;
    public final double longitude;

    public GeoCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public double distanceTo(GeoCoordinates other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_IN_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoCoordinates)) return false;
        GeoCoordinates other = (GeoCoordinates) o;
        return latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
