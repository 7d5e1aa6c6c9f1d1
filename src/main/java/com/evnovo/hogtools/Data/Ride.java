/*
 * Plain record for one ride, with the content URIs used to reach the Rides table through the
 * DatabaseProvider authority and the column names used to read it back. Getters and setters only
 * copy fields, with two exceptions. getRecordId makes up a UUID the first time it is asked, so a
 * new ride has an id before it is ever stored. getTracks uses that id to load the ride's track
 * points once and then keeps them. Columns.PROJECTION fixes the order in which those columns come
 * back in a query.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Ride {
    /**
     * Used as the last path segment of every Ride URI, so the provider can route requests to this
     * table by that segment.
     */
    public final static String TABLENAME = "Rides";

    public final static Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.evnovo.hogtools.Data.DatabaseProvider")
            .appendPath(TABLENAME)
            .build();

    /**
     * Builds a new Uri on each call, equal to CONTENT_URI.
     */
    public static Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME);
        return builder.build();
    }

    /**
     * Adds the id as a second segment, for example .../Rides/abc for recordId "abc", so the URI
     * names a single row and not the whole table.
     */
    public static Uri getUri(String recordId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME)
                .appendPath(recordId);
        return builder.build();
    }

    /**
     * Stays null until setRecordId or getRecordId assigns it.
     */
    private String recordId;
    private String deviceId;
    private String name;
    private String kind;
    private String status;
    private String profileId;
    private Date dateLastUpdated;
    private Date dateLastSynchronizedUp;
    private Date dateLastSynchronizedDown;
    private Date startDate;
    private Date endDate;
    private String notes;

    /**
     * Public and starts as an empty list; callers add to it directly.
     */
    public ArrayList<Connection> Connections = new ArrayList<Connection>();

    public ArrayList<RideEvent> rideEvents = new ArrayList<RideEvent>();
    protected String tracksData;
    /**
     * Cache for getTracks; null means the tracks have not been loaded yet.
     */
    private RideTracks rideTracks;

    /**
     * Lazily makes the id, so every later call, and getTracks, see the same value for this
     * instance.
     */
    public String getRecordId() {
        if (this.recordId == null) {
            this.recordId = UUID.randomUUID().toString();
        }
        return recordId;
    }

    /**
     * Setting null makes the next getRecordId call create a new random id.
     */
    public void setRecordId(String recordId) { this.recordId = recordId; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) { this.kind = kind; }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDateLastUpdated() {
        return dateLastUpdated;
    }

    public void setDateLastUpdated(Date dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    /**
     * Backed by startDate, which maps to Columns.DATESTARTED; getDateEnded likewise maps to
     * DATEENDED.
     */
    public Date getDateStarted() {
        return startDate;
    }

    public void setDateStarted(Date dateStarted) {
        this.startDate = dateStarted;
    }

    public Date getDateEnded() {
        return endDate;
    }

    public void setDateEnded(Date dateEnded) {
        this.endDate = dateEnded;
    }

    public Date getDateLastSynchronizedUp() {
        return dateLastSynchronizedUp;
    }

    public void setDateLastSynchronizedUp(Date dateLastSynchronizedUp) {
        this.dateLastSynchronizedUp = dateLastSynchronizedUp;
    }

    public Date getDateLastSynchronizedDown() {
        return dateLastSynchronizedDown;
    }

    public void setDateLastSynchronizedDown(Date dateLastSynchronizedDown) {
        this.dateLastSynchronizedDown = dateLastSynchronizedDown;
    }

    /**
     * Loads by record id on the first call and returns the same object after that. If the load
     * gives null, the next call tries again. For a ride with no id yet, the lookup runs with a
     * freshly generated UUID.
     */
    public RideTracks getTracks() {
        if (this.rideTracks == null) {
            this.rideTracks = Synchronize.getRideTracksFromDatabase(this.getRecordId());
        }
        return this.rideTracks;
    }

    /**
     * Values stored in the kind column.
     */
    public static class Kinds {
        public final static String RIDE = "Ride";
        public final static String RIDEPLAN = "RidePlan";
        public final static String RIDESEGMENT = "RideSegment";
    }

    /**
     * Values stored in the status column.
     */
    public static class Statuses {
        public final static String PENDING = "Pending";
        public final static String TRACKING = "Tracking";
        public final static String COMPLETED = "Completed";
        public final static String ACTIVE = "Active";
        public final static String DELETED = "Deleted";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Column names for queries and inserts on the Rides table; ID reuses Android's standard _id
     * column.
     */
    public static class Columns {
        public final static String ID = BaseColumns._ID;
        public final static String DEVICEID = "deviceId";
        public final static String KIND = "kind";
        public final static String NAME = "name";
        public final static String PROFILEID = "profileId";
        public final static String DATESTARTED = "dateStarted";
        public final static String DATEENDED = "dateEnded";
        public final static String NOTES = "notes";
        public final static String DATELASTUPDATED = "dateLastUpdated";
        public final static String DATELASTSYNCHRONIZEDUP = "dateLastSynchronizedUp";
        public final static String STATUS = "status";

        /**
         * The order here sets the cursor column index of each field, so code that reads by
         * position depends on it.
         */
        public final static String[] PROJECTION = {
                ID,
                DEVICEID,
                NAME,
                KIND,
                STATUS,
                PROFILEID,
                DATELASTUPDATED,
                DATELASTSYNCHRONIZEDUP,
                DATESTARTED,
                DATEENDED,
                NOTES
        };
    }
}
