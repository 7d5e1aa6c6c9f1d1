/*
 * Exposes the Profiles, Rides, RideEvents, RideTracks, Connections and Places tables through the
 * Android ContentProvider interface. A static UriMatcher maps each entity's collection URI and
 * item URI to an integer code. query, insert, delete and update switch on that code to pick a
 * table and, for item URIs, a case-insensitive match on _id taken from the last path segment.
 * Writes lock the shared DatabaseHandler while they touch the database. Each write then calls
 * notifyChange on the incoming URI, which insert does only when a row was written, so cursors from
 * query can refresh. onCreate must run first, since it creates the handler every other call uses.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.UUID;

public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.evnovo.hogtools.Data.DatabaseProvider";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/hogtools";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/hogtools";
    /**
     * Match codes returned by sURIMatcher: each table has a collection code and an item code.
     * query, delete and update handle both kinds, while insert handles only the collection codes.
     */
    public static final int PROFILES = 10;
    public static final int PROFILE_ID = 11;
    public static final int RIDES = 100;
    public static final int RIDE_ID = 110;
    public static final int RIDEEVENTS = 200;
    public static final int RIDEEVENT_ID = 210;
    public static final int RIDETRACKS = 300;
    public static final int RIDETRACK_ID = 301;
    public static final int CONNECTIONS = 400;
    public static final int CONNECTION_ID = 401;
    public static final int PLACES = 500;
    public static final int PLACE_ID = 501;
    /**
     * With NO_MATCH, match() returns -1 for any URI not registered below. That URI lands in the
     * default branch of query, delete and update.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Patterns come from each entity's own getUri, so the provider matches the URIs those
        // classes build. substring(1) drops the leading '/' of the path before it is registered.
        Uri uri = Profile.getUri();
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), PROFILES);
        // Passing "*" as the id puts '*' where an id would go, and UriMatcher treats it as any
        // text in that segment. The same collection/item pairing repeats for each table below.
        uri = Profile.getUri("*");
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), PROFILE_ID);
        uri = Ride.getUri();
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), RIDES);
        uri = Ride.getUri("*");
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), RIDE_ID);
        uri = RideEvent.getUri();
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), RIDEEVENTS);
        uri = RideEvent.getUri("*");
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), RIDEEVENT_ID);
        uri = RideTrack.getUri();
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), RIDETRACKS);
        uri = RideTrack.getUri("*");
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), RIDETRACK_ID);
        uri = Connection.getUri();
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), CONNECTIONS);
        uri = Connection.getUri("*");
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), CONNECTION_ID);
        uri = Place.getUri();
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), PLACES);
        uri = Place.getUri("*");
        sURIMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), PLACE_ID);
    }

    /**
     * Created in onCreate and shared by all calls. Inserts, deletes and updates synchronize on it,
     * so writes from different threads run one at a time; query takes no lock.
     */
    private DatabaseHandler db;

    @Override
    public boolean onCreate() {
        // getContext() is only set once the provider is attached, which is why the handler is
        // built here rather than in a field initializer.
        db = new DatabaseHandler(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Set the table
        int uriType = sURIMatcher.match(uri);
        // Collection codes keep the caller's selection and selectionArgs, but item codes overwrite
        // both, so a caller filter on an item URI is dropped. Example: an item URI for Rides whose
        // last segment is AB12 queries with "_id = ? COLLATE NOCASE" and {"AB12"}, which also
        // matches a stored "ab12".
        switch (uriType) {
            case PROFILES:
                queryBuilder.setTables("Profiles");
                break;
            case PROFILE_ID:
                queryBuilder.setTables("Profiles");
                selection = "_id = ? COLLATE NOCASE";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case RIDES:
                queryBuilder.setTables("Rides");
                break;
            case RIDE_ID:
                queryBuilder.setTables("Rides");
                selection = "_id = ? COLLATE NOCASE";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case RIDEEVENTS:
                queryBuilder.setTables("RideEvents");
                break;
            case RIDEEVENT_ID:
                queryBuilder.setTables("RideEvents");
                selection = "_id = ? COLLATE NOCASE";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case RIDETRACKS:
                queryBuilder.setTables("RideTracks");
                break;
            case RIDETRACK_ID:
                queryBuilder.setTables("RideTracks");
                selection = "_id = ? COLLATE NOCASE";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case CONNECTIONS:
                queryBuilder.setTables("Connections");
                break;
            case CONNECTION_ID:
                queryBuilder.setTables("Connections");
                selection = "_id = ? COLLATE NOCASE";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case PLACES:
                queryBuilder.setTables("Places");
                break;
            case PLACE_ID:
                queryBuilder.setTables("Places");
                selection = "_id = ? COLLATE NOCASE";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                // Any URI not registered in sURIMatcher ends here, before a database is opened.
                throw new IllegalArgumentException("Unknown URI");
        }

        SQLiteDatabase sqlDB = db.getReadableDatabase();
        // groupBy and having are always null. projection and sortOrder pass through unchanged, so
        // a null projection returns all columns.
        Cursor cursor = queryBuilder.query(sqlDB, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null unless a row was written. Item URIs and unmatched URIs have no case in this
        // switch, so they return null without an exception and without a notification.
        Uri returnURI = null;
        // Holding db makes the _id check, the insert and the URI build run as one step with
        // respect to other writes through this provider.
        synchronized (db) {
            SQLiteDatabase sqlDB = db.getWritableDatabase();
            int uriType = sURIMatcher.match(uri);
            switch (uriType) {
                case PROFILES:
                    // A missing _id gets a random UUID, so the returned item URI names the key
                    // that was written; a row that is not written (its _id taken) gives null. The
                    // put changes the caller's ContentValues, which keeps the generated _id
                    // afterwards.
                    if (!values.containsKey("_id")) {
                        values.put("_id", UUID.randomUUID().toString());
                    }
                    // SQLiteDatabase.insert reports a row it could not write by returning -1
                    // rather than throwing, so the break leaves returnURI null.
                    if (sqlDB.insert("Profiles", null, values) == -1) {
                        break;
                    }
                    // toString lets a caller-supplied _id that is not a String still form the URI;
                    // a Long 42 gives the item URI for "42".
                    returnURI = Profile.getUri(values.get("_id").toString());
                    break;
                // The remaining cases repeat the Profiles steps for their own table and entity
                // URI.
                case RIDES:
                    if (!values.containsKey("_id")) {
                        values.put("_id", UUID.randomUUID().toString());
                    }
                    if (sqlDB.insert("Rides", null, values) == -1) {
                        break;
                    }
                    returnURI = Ride.getUri(values.get("_id").toString());
                    break;
                case RIDEEVENTS:
                    if (!values.containsKey("_id")) {
                        values.put("_id", UUID.randomUUID().toString());
                    }
                    if (sqlDB.insert("RideEvents", null, values) == -1) {
                        break;
                    }
                    returnURI = RideEvent.getUri(values.get("_id").toString());
                    break;
                case RIDETRACKS:
                    if (!values.containsKey("_id")) {
                        values.put("_id", UUID.randomUUID().toString());
                    }
                    if (sqlDB.insert("RideTracks", null, values) == -1) {
                        break;
                    }
                    returnURI = RideTrack.getUri(values.get("_id").toString());
                    break;
                case CONNECTIONS:
                    if (!values.containsKey("_id")) {
                        values.put("_id", UUID.randomUUID().toString());
                    }
                    if (sqlDB.insert("Connections", null, values) == -1) {
                        break;
                    }
                    returnURI = Connection.getUri(values.get("_id").toString());
                    break;
                case PLACES:
                    if (!values.containsKey("_id")) {
                        values.put("_id", UUID.randomUUID().toString());
                    }
                    if (sqlDB.insert("Places", null, values) == -1) {
                        break;
                    }
                    returnURI = Place.getUri(values.get("_id").toString());
                    break;
            }
        }
        // Listeners are notified of a written row after the lock is released, on the URI that was
        // passed in.
        if (returnURI != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return returnURI;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        synchronized (db) {
            // passing "1" for the selection when it's null deletes all rows and returns the number of rows deleted
            if (selection == null) {
                selection = "1";
            }
            SQLiteDatabase sqlDB = db.getWritableDatabase();
            int uriType = sURIMatcher.match(uri);
            // The "1" default is applied before matching, but item codes ignore selection entirely
            // and use only the id from the URI.
            switch (uriType) {
                case PROFILES:
                    // With the default, a collection URI and a null selection empty the table. For
                    // example, delete on Ride.getUri() with null removes every ride and returns
                    // how many were removed.
                    rowsDeleted = sqlDB.delete("Profiles", selection, selectionArgs);
                    break;
                case PROFILE_ID:
                    rowsDeleted = sqlDB.delete("Profiles",
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case RIDES:
                    rowsDeleted = sqlDB.delete("Rides", selection, selectionArgs);
                    break;
                case RIDE_ID:
                    rowsDeleted = sqlDB.delete("Rides",
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case RIDEEVENTS:
                    rowsDeleted = sqlDB.delete("RideEvents", selection, selectionArgs);
                    break;
                case RIDEEVENT_ID:
                    rowsDeleted = sqlDB.delete("RideEvents",
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case RIDETRACKS:
                    rowsDeleted = sqlDB.delete("RideTracks", selection, selectionArgs);
                    break;
                case RIDETRACK_ID:
                    rowsDeleted = sqlDB.delete("RideTracks",
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case CONNECTIONS:
                    rowsDeleted = sqlDB.delete("Connections", selection, selectionArgs);
                    break;
                case CONNECTION_ID:
                    rowsDeleted = sqlDB.delete("Connections",
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case PLACES:
                    rowsDeleted = sqlDB.delete("Places", selection, selectionArgs);
                    break;
                case PLACE_ID:
                    rowsDeleted = sqlDB.delete("Places",
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                default:
                    // Throwing inside synchronized still releases the lock, and the notifyChange
                    // below is skipped.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        // Observers are notified even when rowsDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        synchronized (db) {
            SQLiteDatabase sqlDB = db.getWritableDatabase();
            int uriType = sURIMatcher.match(uri);
            // Unlike delete, a null selection is passed on as it is, and SQLiteDatabase.update
            // then applies values to every row of the table.
            switch (uriType) {
                case PROFILES:
                    rowsUpdated = sqlDB.update("Profiles", values, selection,
                            selectionArgs);
                    break;
                // The item form ignores the caller's selection and matches _id case-insensitively,
                // as query and delete do.
                case PROFILE_ID:
                    rowsUpdated = sqlDB.update("Profiles", values,
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case RIDES:
                    rowsUpdated = sqlDB.update("Rides", values, selection,
                            selectionArgs);
                    break;
                case RIDE_ID:
                    rowsUpdated = sqlDB.update("Rides", values,
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case RIDEEVENTS:
                    rowsUpdated = sqlDB.update("RideEvents", values, selection,
                            selectionArgs);
                    break;
                case RIDEEVENT_ID:
                    rowsUpdated = sqlDB.update("RideEvents", values,
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case RIDETRACKS:
                    rowsUpdated = sqlDB.update("RideTracks", values, selection,
                            selectionArgs);
                    break;
                case RIDETRACK_ID:
                    rowsUpdated = sqlDB.update("RideTracks", values,
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case CONNECTIONS:
                    rowsUpdated = sqlDB.update("Connections", values, selection,
                            selectionArgs);
                    break;
                case CONNECTION_ID:
                    rowsUpdated = sqlDB.update("Connections", values,
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                case PLACES:
                    rowsUpdated = sqlDB.update("Places", values, selection,
                            selectionArgs);
                    break;
                case PLACE_ID:
                    rowsUpdated = sqlDB.update("Places", values,
                            "_id = ? COLLATE NOCASE",
                            new String[]{uri.getLastPathSegment()});
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        // As in delete, this fires whatever the number of rows changed, on the URI the caller
        // passed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
