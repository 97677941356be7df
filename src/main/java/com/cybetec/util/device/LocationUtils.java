/*
 * Parses coordinate text into number arrays and works on them. convertCoordinates reads and checks
 * the text, distance measures through Location.distanceBetween, and getRandomLocation offsets a
 * point. Unreadable input travels through as null and comes out as -1 or null. The current
 * location comes from LocationService.
 */
package com.cybetec.util.device;

import android.location.Location;

import com.cybetec.services.location.LocationService;

import java.util.Locale;
import java.util.Random;

/**
 * Coordinates written as "lat,lng" or "lat;lng" text (an altitude may follow): parsing, the distance between
 * two of them or from the device's current location, and a random point near one.
 */
public class LocationUtils {

    /**
     * Approximate metres in one degree of latitude, and in one degree of longitude at the equator.
     */
    private static final double METERS_PER_DEGREE = 111320.0;
    private static final double METERS_PER_MILE = 1609.344;

    private static final Random sRandom = new Random();

    /**
     * The numbers of a "lat,lng" or "lat,lng,alt" text, or the same with ';' (spaces allowed); null for null text, fewer
     * than two numbers, anything that is not a number, or a latitude/longitude out of range.
     */
    public static double[] convertCoordinates(String coordinates) {
        if (coordinates == null) {
            return null;
        }
        String[] parts = coordinates.split("[,;]");
        // Two numbers are latitude and longitude, and a third is altitude. Four or more parts are
        // rejected, so "1,2,3,4" gives null.
        if (parts.length < 2 || parts.length > 3) {
            return null;
        }
        double[] result = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                // Trimming allows spaces around each number, as in "32.1, 34.8".
                result[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Only latitude and longitude are range-checked; an altitude passes as it is.
        if (Math.abs(result[0]) > 90 || Math.abs(result[1]) > 180) {
            return null;
        }
        return result;
    }

    /**
     * Distance from the device's current location to the coordinates, in kilometres, or in miles
     * when inMiles; -1 when the location is unknown or the coordinates cannot be read.
     */
    public static float distanceToObject(String coordinates, boolean inMiles) {
        Location location = LocationService.getCurrentLocation();
        if (location == null) {
            return -1;
        }
        return distance(new double[]{location.getLatitude(), location.getLongitude()},
                convertCoordinates(coordinates), inMiles);
    }

    /**
     * Distance between two coordinates, in kilometres, or in miles when inMiles; -1 when either
     * cannot be read.
     */
    public static float distanceToObject(String from, String to, boolean inMiles) {
        return distance(convertCoordinates(from), convertCoordinates(to), inMiles);
    }

    private static float distance(double[] from, double[] to, boolean inMiles) {
        if (from == null || to == null) {
            return -1;
        }
        float[] results = new float[1];
        Location.distanceBetween(from[0], from[1], to[0], to[1], results);
        // distanceBetween writes the distance in metres into results[0]. For example, 5000 m gives
        // 5.0 km, or about 3.107 miles.
        return (float) (results[0] / (inMiles ? METERS_PER_MILE : 1000.0));
    }

    /**
     * A random point, spread evenly over the circle of radius metres around the coordinates, as
     * "lat,lng" text; null when the coordinates cannot be read.
     */
    public static String getRandomLocation(String coordinates, double radius) {
        double[] center = convertCoordinates(coordinates);
        if (center == null) {
            return null;
        }
        // The square root spreads points evenly over the disc's area; a plain random radius would
        // bunch them near the centre.
        double r = radius * Math.sqrt(sRandom.nextDouble());
        double angle = 2 * Math.PI * sRandom.nextDouble();
        double lat = center[0] + r * Math.cos(angle) / METERS_PER_DEGREE;
        // A degree of longitude shrinks with the cosine of latitude. At latitude 60 it is half as
        // long, so 1000 m east moves about 0.018 degrees.
        double lng = center[1] + r * Math.sin(angle)
                / (METERS_PER_DEGREE * Math.cos(Math.toRadians(center[0])));
        // Six decimals keep about 0.1 m of precision, and Locale.US forces a decimal dot so the
        // comma stays the only separator.
        return String.format(Locale.US, "%.6f,%.6f", lat, lng);
    }
}
