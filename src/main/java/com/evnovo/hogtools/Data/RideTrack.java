/*
 * Holds one recorded point of a ride, meaning its latitude, longitude, altitude and date, with
 * plain accessors, and builds the RideTracks content URIs. Synchronize stores all of a ride's
 * points together as one blob row, and pulls them from the service as a list of these points.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Date;

/**
 * One point of a ride's route. The points of a ride are stored together, as one row of the
 * RideTracks table whose _id is the ride's record id (see RideTracks.toByteArray).
 */
public class RideTrack {
    public final static String TABLENAME = "RideTracks";

    public static Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME);
        return builder.build();
    }

    /**
     * Unlike the other record classes, the path segment here is a ride's id, because that id is
     * the row's _id; getRideTracksFromDatabase and saveRideTracksToDatabase both address rows this
     * way.
     */
    public static Uri getUri(String rideId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME)
                .appendPath(rideId);
        return builder.build();
    }

    private double latitude;
    private double longitude;
    private double altitude;
    private Date date;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
