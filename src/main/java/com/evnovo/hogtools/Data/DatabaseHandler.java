/*
 * Creates and maintains the local SQLite database that backs the content provider, with tables for
 * profiles, rides, ride tracks, ride events, connections and places. SQLiteOpenHelper calls
 * onCreate when the database file does not exist yet, and calls onUpgrade when the stored version
 * is lower than DATABASE_VERSION. onUpgrade just runs onCreate again. Every statement uses IF NOT
 * EXISTS, so that second run only adds missing tables and indexes and leaves existing tables and
 * their rows untouched. Because of this, a column added to an existing table's definition here
 * does not reach a database that already has that table.
 */
package com.evnovo.hogtools.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Name of the database file that SQLiteOpenHelper opens or creates in the app's private
     * storage.
     */
    public static final String DATABASE_NAME = "HogTools";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing
     * installation opens the database.
     */
    private static final int DATABASE_VERSION = 3;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Date columns are INTEGER; the activities write and read them as epoch milliseconds, for
        // example Date.getTime() for dateLastUpdated and getLong for dateStarted.
        String createString = "CREATE TABLE IF NOT EXISTS Profiles(_id TEXT PRIMARY KEY, " +
                "name TEXT, " +
                "email TEXT, " +
                "password TEXT, " +
                "status TEXT, " +
                "kind TEXT, " +
                "dateCreated INTEGER, " +
                "dateLastLogin INTEGER, " +
                "dateLastUpdated INTEGER, " +
                "dateLastSynchronizedUp INTEGER, " +
                "dateLastSynchronizedDown INTEGER" +
                ")";
        db.execSQL(createString);

        // IF NOT EXISTS keeps this statement safe to run again when onUpgrade reruns onCreate; the
        // same holds for every CREATE below.
        String indexString = "CREATE INDEX IF NOT EXISTS Profiles__id_idx ON Profiles(_id)";
        db.execSQL(indexString);

        createString = "CREATE TABLE IF NOT EXISTS Rides(_id TEXT PRIMARY KEY, " +
                "deviceId TEXT, " +
                "name TEXT, " +
                "status TEXT, " +
                "kind TEXT, " +
                "dateStarted INTEGER, " +
                "dateEnded INTEGER, " +
                "dateLastSynchronizedUp INTEGER, " +
                "dateLastUpdated INTEGER, " +
                "profileId TEXT, " +
                "notes TEXT " +
                ")";
        db.execSQL(createString);

        indexString = "CREATE INDEX IF NOT EXISTS Rides__id_idx ON Rides(_id)";
        db.execSQL(indexString);

        // Keeps each ride's track in a single BLOB, keyed by the same kind of TEXT _id as the
        // other tables.
        createString = "CREATE TABLE IF NOT EXISTS RideTracks(_id TEXT PRIMARY KEY, " +
                "tracks BLOB " +
                ")";
        db.execSQL(createString);

        indexString = "CREATE INDEX IF NOT EXISTS RideTracks__id_idx ON RideTracks(_id)";
        db.execSQL(indexString);

        // Each event refers to its ride through the rideId text column; the schema sets no foreign
        // key constraint.
        createString = "CREATE TABLE IF NOT EXISTS RideEvents(_id TEXT PRIMARY KEY, " +
                "rideId TEXT, " +
                "name TEXT, " +
                "status TEXT, " +
                "kind TEXT, " +
                "comment TEXT, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "altitude REAL, " +
                "horizontalAccuracy REAL, " +
                "verticalAccuracy REAL, " +
                "speed REAL, " +
                "eventTimeStamp INTEGER, " +
                "logDate INTEGER, " +
                "localUrl TEXT, " +
                "url TEXT, " +
                "dateLastUpdated INTEGER, " +
                "dateLastSynchronizedUp INTEGER, " +
                "keys TEXT" +
                ")";
        db.execSQL(createString);

        indexString = "CREATE INDEX IF NOT EXISTS RideEvents__id_idx ON RideEvents(_id)";
        db.execSQL(indexString);

        // Column names come from Connection.Columns, so the table always matches the Connection
        // projection and accessors.
        createString = "CREATE TABLE IF NOT EXISTS Connections(" + Connection.Columns.ID + " TEXT PRIMARY KEY, " +
                Connection.Columns.FROMPROFILEID + " TEXT, " +
                Connection.Columns.TOPROFILEID + " TEXT, " +
                Connection.Columns.TOPROFILEEMAIL + " TEXT, " +
                Connection.Columns.TOPROFILENAME + " TEXT, " +
                Connection.Columns.RIDEID + " TEXT, " +
                Connection.Columns.KIND + " TEXT, " +
                Connection.Columns.STATUS + " TEXT, " +
                Connection.Columns.DATECREATED + " INTEGER, " +
                Connection.Columns.ROLE + " TEXT, " +
                Connection.Columns.COMMENT + " TEXT, " +
                Connection.Columns.DATELASTUPDATED + " INTEGER, " +
                Connection.Columns.DATELASTSYNCHRONIZEDUP + " INTEGER" +
               ")";
        db.execSQL(createString);

        indexString = "CREATE INDEX IF NOT EXISTS Connections__id_idx ON Connections(" + Connection.Columns.ID + ")";
        db.execSQL(indexString);

        createString = "CREATE TABLE IF NOT EXISTS Places(_id TEXT PRIMARY KEY, " +
                "profileId TEXT, " +
                "name TEXT, " +
                "address TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "zip TEXT, " +
                "kind TEXT, " +
                "status TEXT, " +
                "comment TEXT, " +
                "longitude REAL, " +
                "latitude REAL, " +
                "dateLastUpdated INTEGER, " +
                "dateLastSynchronizedUp INTEGER" +
                ")";
        db.execSQL(createString);

        indexString = "CREATE INDEX IF NOT EXISTS Places__id_idx ON Places(_id)";
        db.execSQL(indexString);

        // Composite index with latitude first, which helps queries that filter on latitude, or on
        // latitude and longitude together.
        indexString = "CREATE INDEX IF NOT EXISTS Places_LatLng_idx ON Places(latitude, longitude)";
        db.execSQL(indexString);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // oldVersion and newVersion are ignored; every upgrade takes the same path, whatever the
        // starting version.
        onCreate(db); //This updates all indexes.  Creating tables first if they don't exist.  Nothing is lost.

    }

}
