/*
 * Plain record for a single event within a ride, such as a comment, log entry, photo or parked
 * spot, with content URIs for the RideEvents table behind the same provider authority as rides.
 * rideId holds the owning ride's record id and is how events are tied to a ride. As with Ride,
 * getRecordId makes up a UUID on first use, and the other accessors copy fields. Kinds and
 * Statuses hold the strings written to the kind and status columns. Columns maps the fields to
 * table column names, and its PROJECTION array sets the order of columns in a query.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;
import java.util.UUID;

public class RideEvent {
    /**
     * Last path segment of each RideEvent URI.
     */
    public final static String TABLENAME = "RideEvents";

    /**
     * A non-static inner class, so a Keys instance can only be created through an enclosing
     * RideEvent; it holds an optional size.
     */
    public class Keys {
        public class Size {
            public int width;
            public int height;
        }
        public Size size;
    }


    public static Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME);
        return builder.build();
    }

    /**
     * Appends the event's id as a second segment to address a single row, e.g. .../RideEvents/abc.
     */
    public static Uri getUri(String recordId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME)
                .appendPath(recordId);
        return builder.build();
    }

    private String recordId;
    /**
     * Record id of the Ride this event belongs to; compare it with Ride.getRecordId to find a
     * ride's events.
     */
    private String rideId;
    private String status;
    private String name;
    /**
     * The coordinates are primitives, so an event that was never given a position reads back as
     * 0.0 and not as null.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private String kind;
    private float speed;
    private float horizontalAccuracy;
    /**
     * Stored under the eventTimeStamp column, not under a column named timeStamp.
     */
    private Date timeStamp;
    private float verticalAccuracy;
    private String url;
    /**
     * Mapped to the keys column, but this class has no getter or setter for it.
     */
    private Keys keys;
    private Date logDate;
    private Date dateLastUpdated;
    private Date dateLastSynchronizedUp;
    /**
     * Kept apart from url; each has its own column.
     */
    private String localUrl;
    private String comment;

    /**
     * Lower-case values, unlike the capitalised values in Ride.Kinds, so comparisons must match
     * the exact case.
     */
    public static class Kinds {
        public final static String COMMENT = "comment";
        public final static String LOG = "log";
        public final static String GEOCODE = "geocode";
        public final static String PHOTO = "photo";
        public final static String PARKED = "parked";
        public final static String SYSTEM = "system";
    }

    /**
     * DELETED and ACTIVE use the same strings as Ride.Statuses.
     */
    public static class Statuses {
        public final static String DELETED = "Deleted";
        public final static String ACTIVE = "Active";
        public final static String PHOTONEW = "statusPhotoNew";
        public final static String BLANK = "";
    }

    /**
     * Column names for the RideEvents table; ID is Android's standard _id.
     */
    public static class Columns {
        public final static String ID = BaseColumns._ID;
        public final static String RIDEID = "rideId";
        public final static String NAME = "name";
        public final static String COMMENT = "comment";
        public final static String LATITUDE = "latitude";
        public final static String LONGITUDE = "longitude";
        public final static String ALTITUDE = "altitude";
        public final static String KIND = "kind";
        public final static String SPEED = "speed";
        public final static String HORIZONTALACCURACY = "horizontalAccuracy";
        public final static String STATUS = "status";
        /**
         * Column for the timeStamp field.
         */
        public final static String EVENTTIMESTAMP = "eventTimeStamp";
        public final static String VERTICALACCURACY = "verticalAccuracy";
        public final static String URL = "url";
        public final static String KEYS = "keys";
        public final static String LOGDATE = "logDate";
        public final static String DATELASTUPDATED = "dateLastUpdated";
        public final static String DATELASTSYNCHRONIZEDUP = "dateLastSynchronizedUp";
        public final static String LOCALURL = "localUrl";

        /**
         * COMMENT comes last even though it is declared near the top, so code that reads cursors
         * by index must follow this array, not the order of the declarations.
         */
        public final static String[] PROJECTION = {
                ID,
                RIDEID,
                NAME,
                LATITUDE,
                LONGITUDE,
                ALTITUDE,
                KIND,
                SPEED,
                HORIZONTALACCURACY,
                STATUS,
                EVENTTIMESTAMP,
                VERTICALACCURACY,
                URL,
                KEYS,
                LOGDATE,
                DATELASTUPDATED,
                DATELASTSYNCHRONIZEDUP,
                LOCALURL,
                COMMENT
        };
    }

    /**
     * Assigns a random UUID on first call and keeps it, so a new event has an id before it is
     * stored.
     */
    public String getRecordId() {
        if (this.recordId == null) {
            this.recordId = UUID.randomUUID().toString();
        }
        return recordId;
    }

    public void setRecordId(String recordId) { this.recordId = recordId; }

    public String getName() {
        return name;
    }

    public String getComment() { return comment; }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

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

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) { this.kind = kind; }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Accuracy values are floats, stored in their own columns and separate from the double
     * coordinates.
     */
    public float getHorizontalAccuracy() {
        return this.horizontalAccuracy;
    }

    public void setHorizontalAccuracy(float horizontalAccuracy) { this.horizontalAccuracy = horizontalAccuracy; }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public float getVerticalAccuracy() {
        return this.verticalAccuracy;
    }

    public void setVerticalAccuracy(float verticalAccuracy) { this.verticalAccuracy = verticalAccuracy; }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) { this.url = url; }

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public Date getDateLastUpdated() {
        return dateLastUpdated;
    }

    public void setDateLastUpdated(Date dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public Date getDateLastSynchronizedUp() {
        return dateLastSynchronizedUp;
    }

    public void setDateLastSynchronizedUp(Date dateLastSynchronizedUp) {
        this.dateLastSynchronizedUp = dateLastSynchronizedUp;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }
}
