/*
 * Defines the connection record that the app stores in the Connections table, reached through the
 * DatabaseProvider content authority. The static URIs and getUri methods address either the whole
 * table or one row by id. Statuses and Kinds hold the string values written to the status and kind
 * columns. Columns gives the column names that DatabaseHandler uses to build the Connections
 * table, so renaming a constant here changes the schema. The rest is a plain bean whose fields
 * mirror those columns one for one.
 */
package com.evnovo.hogtools.Data;

import android.net.Uri;

import java.util.Date;

public class Connection {
    public static final String TABLENAME = "Connections";
    /**
     * Built once at class load; it is equal to the Uri that getUri() returns.
     */
    public static final Uri CONTENT_URI = (new Uri.Builder())
            .scheme("content")
            .authority("com.evnovo.hogtools.Data.DatabaseProvider")
            .appendPath("Connections")
            .build();

    /**
     * Builds a new Uri on each call, with the same scheme, authority and single path segment as
     * CONTENT_URI.
     */
    public static Uri getUri()
    {
        Uri.Builder b = new Uri.Builder();
        b.scheme("content");
        b.authority("com.evnovo.hogtools.Data.DatabaseProvider");
        b.appendPath("Connections");
        return b.build();
    }


    public static Uri getUri(String connectionId)
    {
        Uri.Builder b = new Uri.Builder();
        b.scheme("content");
        b.authority("com.evnovo.hogtools.Data.DatabaseProvider");
        b.appendPath("Connections");
        b.appendPath(connectionId);
        return b.build();

    }

    /**
     * String values stored in the status column; they are compared as plain strings, so spelling
     * and case must match the stored rows.
     */
    public static class Statuses {
        public final static String DECLINED = "Declined";
        public final static String DELETED = "Deleted";
        public final static String INVITE = "Invite";
        public final static String ACTIVE = "Active";
    }

    public static class Kinds {
        public final static String PROFILE = "Profile";
    }

    /**
     * Holds the value of the _id column (Columns.ID), the table's TEXT primary key.
     */
    private String recordId;
    private String fromProfileId;
    private String toProfileId;
    private String toProfileEmail;
    private String toProfileName;
    private String rideId;
    private String kind;
    private String status;
    /**
     * The table stores dates as INTEGER, so code that copies rows to and from this bean has to
     * convert between Date and a number.
     */
    private Date dateCreated;
    private String role;
    private String comment;
    private Date dateLastUpdated;
    private Date dateLastSynchronizedUp;

    /**
     * Column names shared by DatabaseHandler's CREATE TABLE statement and by any query that reads
     * Connections rows.
     */
    public static class Columns {
        /**
         * Android cursor adapters look for a column named "_id", which is why the primary key uses
         * this name.
         */
        public static final String ID = "_id";
        public static final String FROMPROFILEID = "fromProfileId";
        public static final String TOPROFILEID = "toProfileId";
        public static final String TOPROFILEEMAIL = "toProfileEmail";
        public static final String TOPROFILENAME = "toProfileName";
        public static final String RIDEID = "rideId";
        public static final String KIND = "kind";
        public static final String STATUS = "status";
        public static final String DATECREATED = "dateCreated";
        public static final String ROLE = "role";
        public static final String COMMENT = "comment";
        public static final String DATELASTUPDATED = "dateLastUpdated";
        public static final String DATELASTSYNCHRONIZEDUP = "dateLastSynchronizedUp";

        /**
         * Lists every column in the same order as the CREATE TABLE statement in DatabaseHandler; a
         * column added to the table must also be added here to be returned by queries that use
         * this projection.
         */
        public static final String[] PROJECTION = {ID, FROMPROFILEID, TOPROFILEID, TOPROFILEEMAIL, TOPROFILENAME, RIDEID, KIND, STATUS, DATECREATED, ROLE, COMMENT, DATELASTUPDATED, DATELASTSYNCHRONIZEDUP};
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String aRecordId) {
        recordId = aRecordId;
    }

    public String getFromProfileId() {
        return fromProfileId;
    }

    public void setFromProfileId(String aProfileId) {
        fromProfileId = aProfileId;
    }

    public String getToProfileId() {
        return toProfileId;
    }

    public void setToProfileId(String aProfileId) {
        toProfileId = aProfileId;
    }

    public String getToProfileEmail() {
        return toProfileEmail;
    }

    public void setToProfileEmail(String aProfileEmail) {
        toProfileEmail = aProfileEmail;
    }

    public String getToProfileName() {
        return toProfileName;
    }

    public void setToProfileName(String aProfileName) {
        toProfileName = aProfileName;
    }

    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String aKind) {
        kind = aKind;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String aStatus) {
        status = aStatus;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date aDate) {
        dateCreated = aDate;
    }

    public String getRole() {return  role;}

    public void setRole(String aRole) {role = aRole;}

    public String getComment() {
        return comment;
    }

    public void setComment(String aComment) {
        comment = aComment;
    }

    public Date getDateLastUpdated() {
        return dateLastUpdated;
    }

    public void setDateLastUpdated(Date aDate) {
        this.dateLastUpdated = aDate;
    }

    public Date getDateLastSynchronizedUp() {
        return dateLastSynchronizedUp;
    }

    public void setDateLastSynchronizedUp(Date aDate) {
        this.dateLastSynchronizedUp = aDate;
    }

}
