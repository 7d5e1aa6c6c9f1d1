/*
 * Keeps the account settings in the default shared preferences, maps rides, ride events, track
 * blobs, connections and profiles to rows reached through the content resolver, and runs the
 * exchanges with the service as chains of Retrofit callbacks. Every pull first runs synchronizeAll
 * with a Pull as its Callback, and the Pull starts the fetch only after the push has succeeded, so
 * a failed push also skips the pull. Push steps are Step callbacks that forward any RetrofitError
 * to the caller's Callback. Both preferences and resolver come from ApplicationContextProvider, so
 * nothing here works before the application's onCreate has stored its context.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evnovo.hogtools.ApplicationContextProvider;
import com.evnovo.hogtools.Callback;
import com.evnovo.hogtools.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The account settings, the local store and its synchronization with the HogTools service.
 * Local changes are pushed first (a row counts as changed while its dateLastUpdated is after its
 * dateLastSynchronizedUp), then the service's records are pulled; a pulled record replaces the
 * local row unless that row has changes not yet pushed.
 */
public class Synchronize {
    /**
     * These are the shared-preference keys; renaming one loses the value stored under the old key.
     */
    private static final String PROFILE_ID = "profileId";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String SKIP_ACCOUNT = "skipAccount";
    private static final String SERVICE_ADDRESS = "serviceAddress";
    /**
     * Dates are stored as epoch milliseconds. A row that was never pushed has a null
     * dateLastSynchronizedUp, which is read as 0, so it counts as changed. For example, updated
     * 2000 against pushed 1500 is changed, but against pushed 2000 it is not. A null
     * dateLastUpdated makes the comparison NULL, so that row never counts as changed.
     */
    private static final String CHANGED = "(dateLastUpdated > IFNULL(dateLastSynchronizedUp, 0))";

    /**
     * start sets this once and nothing clears it, so it guards the timer for the life of the
     * process.
     */
    private static boolean started = false;

    /**
     * The preferences are looked up on each call, and the framework hands back the same cached
     * object, so a value written with apply is seen by the next read at once.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
    }

    private static ContentResolver resolver() {
        return ApplicationContextProvider.getContext().getContentResolver();
    }

    /**
     * Returns an empty string, not null, when no account has signed in; the connection calls below
     * send it to the service as it is.
     */
    public static String getProfileId() {
        return preferences().getString(PROFILE_ID, "");
    }

    public static void setProfileId(String profileId) {
        preferences().edit().putString(PROFILE_ID, profileId).apply();
    }

    public static String getUsername() {
        return preferences().getString(USERNAME, "");
    }

    public static void setUsername(String username) {
        preferences().edit().putString(USERNAME, username).apply();
    }

    public static String getPassword() {
        return preferences().getString(PASSWORD, "");
    }

    public static void setPassword(String password) {
        preferences().edit().putString(PASSWORD, password).apply();
    }

    public static boolean getSkipAccount() {
        return preferences().getBoolean(SKIP_ACCOUNT, false);
    }

    public static void setSkipAccount(boolean skipAccount) {
        preferences().edit().putBoolean(SKIP_ACCOUNT, skipAccount).apply();
    }

    /**
     * The HogTools service's address, from the settings screen; the default while it is blank.
     */
    public static String getServiceAddress() {
        // A value of only spaces counts as blank, e.g. "  " gives the default; a non-blank value
        // is returned untrimmed.
        String address = preferences().getString(SERVICE_ADDRESS, "");
        return TextUtils.getTrimmedLength(address) > 0 ? address
                : ApplicationContextProvider.getContext().getString(R.string.service_address_default);
    }

    /**
     * A fresh formatter is made per call, because SimpleDateFormat keeps parse state and must not
     * be shared between threads. In UTC with the literal Z, epoch 0 formats as
     * 1970-01-01T00:00:00.000Z.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getUTCDateString(Date date) {
        return utcFormat().format(date);
    }

    /**
     * Null when the text is not a date written by getUTCDateString.
     */
    public static Date getUTCDate(String date) {
        try {
            return utcFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /*
        Local store
     */

    private static Date getDate(Cursor cursor, String column) {
        // A SQL NULL becomes a null Date instead of being read as a number.
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * Returns a boxed Long, so a null Date is stored as SQL NULL, which getDate reads back as
     * null.
     */
    private static Long getTime(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Updates the row by its id, and inserts it when there is none.
     */
    private static void save(Uri tableUri, Uri rowUri, ContentValues values) {
        // Updates first and inserts only when no row matched, so saving an existing record leaves
        // any column missing from values untouched; saveProfile relies on this.
        if (resolver().update(rowUri, values, null, null) == 0) {
            resolver().insert(tableUri, values);
        }
    }

    /**
     * The cursor must already be on a row, and columns are found by name, so the projection must
     * include each of them.
     */
    private static Ride getRide(Cursor cursor) {
        Ride ride = new Ride();
        ride.setRecordId(cursor.getString(cursor.getColumnIndex(Ride.Columns.ID)));
        ride.setDeviceId(cursor.getString(cursor.getColumnIndex(Ride.Columns.DEVICEID)));
        ride.setName(cursor.getString(cursor.getColumnIndex(Ride.Columns.NAME)));
        ride.setKind(cursor.getString(cursor.getColumnIndex(Ride.Columns.KIND)));
        ride.setStatus(cursor.getString(cursor.getColumnIndex(Ride.Columns.STATUS)));
        ride.setProfileId(cursor.getString(cursor.getColumnIndex(Ride.Columns.PROFILEID)));
        ride.setDateLastUpdated(getDate(cursor, Ride.Columns.DATELASTUPDATED));
        ride.setDateLastSynchronizedUp(getDate(cursor, Ride.Columns.DATELASTSYNCHRONIZEDUP));
        ride.setDateStarted(getDate(cursor, Ride.Columns.DATESTARTED));
        ride.setDateEnded(getDate(cursor, Ride.Columns.DATEENDED));
        ride.setNotes(cursor.getString(cursor.getColumnIndex(Ride.Columns.NOTES)));
        return ride;
    }

    /**
     * Returns null when no row has this id; the cursor is closed in both cases.
     */
    public static Ride getRideFromDatabase(String rideId) {
        Cursor cursor = resolver().query(Ride.getUri(rideId), Ride.Columns.PROJECTION, null, null, null);
        Ride ride = cursor.moveToFirst() ? getRide(cursor) : null;
        cursor.close();
        return ride;
    }

    /**
     * Writes every column, both sync dates included, so whether the ride is pushed later depends
     * on the dateLastUpdated and dateLastSynchronizedUp that the caller put in it.
     */
    public static void saveRideToDatabase(Ride ride) {
        ContentValues values = new ContentValues();
        values.put(Ride.Columns.ID, ride.getRecordId());
        values.put(Ride.Columns.DEVICEID, ride.getDeviceId());
        values.put(Ride.Columns.NAME, ride.getName());
        values.put(Ride.Columns.KIND, ride.getKind());
        values.put(Ride.Columns.STATUS, ride.getStatus());
        values.put(Ride.Columns.PROFILEID, ride.getProfileId());
        values.put(Ride.Columns.DATELASTUPDATED, getTime(ride.getDateLastUpdated()));
        values.put(Ride.Columns.DATELASTSYNCHRONIZEDUP, getTime(ride.getDateLastSynchronizedUp()));
        values.put(Ride.Columns.DATESTARTED, getTime(ride.getDateStarted()));
        values.put(Ride.Columns.DATEENDED, getTime(ride.getDateEnded()));
        values.put(Ride.Columns.NOTES, ride.getNotes());
        save(Ride.getUri(), Ride.getUri(ride.getRecordId()), values);
    }

    private static RideEvent getRideEvent(Cursor cursor) {
        RideEvent event = new RideEvent();
        event.setRecordId(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.ID)));
        event.setRideId(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.RIDEID)));
        event.setName(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.NAME)));
        event.setComment(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.COMMENT)));
        event.setLatitude(cursor.getDouble(cursor.getColumnIndex(RideEvent.Columns.LATITUDE)));
        event.setLongitude(cursor.getDouble(cursor.getColumnIndex(RideEvent.Columns.LONGITUDE)));
        event.setAltitude(cursor.getDouble(cursor.getColumnIndex(RideEvent.Columns.ALTITUDE)));
        event.setKind(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.KIND)));
        event.setSpeed(cursor.getFloat(cursor.getColumnIndex(RideEvent.Columns.SPEED)));
        event.setHorizontalAccuracy(cursor.getFloat(cursor.getColumnIndex(RideEvent.Columns.HORIZONTALACCURACY)));
        event.setVerticalAccuracy(cursor.getFloat(cursor.getColumnIndex(RideEvent.Columns.VERTICALACCURACY)));
        event.setStatus(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.STATUS)));
        event.setTimeStamp(getDate(cursor, RideEvent.Columns.EVENTTIMESTAMP));
        event.setUrl(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.URL)));
        event.setLogDate(getDate(cursor, RideEvent.Columns.LOGDATE));
        event.setDateLastUpdated(getDate(cursor, RideEvent.Columns.DATELASTUPDATED));
        event.setDateLastSynchronizedUp(getDate(cursor, RideEvent.Columns.DATELASTSYNCHRONIZEDUP));
        event.setLocalUrl(cursor.getString(cursor.getColumnIndex(RideEvent.Columns.LOCALURL)));
        return event;
    }

    public static RideEvent getRideEventFromDatabase(String rideEventId) {
        Cursor cursor = resolver().query(RideEvent.getUri(rideEventId), RideEvent.Columns.PROJECTION, null, null, null);
        RideEvent event = cursor.moveToFirst() ? getRideEvent(cursor) : null;
        cursor.close();
        return event;
    }

    /**
     * Like saveRideToDatabase, this stores the sync dates as given, and those dates decide whether
     * the event is pushed.
     */
    public static void saveRideEventToDatabase(RideEvent event) {
        ContentValues values = new ContentValues();
        values.put(RideEvent.Columns.ID, event.getRecordId());
        values.put(RideEvent.Columns.RIDEID, event.getRideId());
        values.put(RideEvent.Columns.NAME, event.getName());
        values.put(RideEvent.Columns.COMMENT, event.getComment());
        values.put(RideEvent.Columns.LATITUDE, event.getLatitude());
        values.put(RideEvent.Columns.LONGITUDE, event.getLongitude());
        values.put(RideEvent.Columns.ALTITUDE, event.getAltitude());
        values.put(RideEvent.Columns.KIND, event.getKind());
        values.put(RideEvent.Columns.SPEED, event.getSpeed());
        values.put(RideEvent.Columns.HORIZONTALACCURACY, event.getHorizontalAccuracy());
        values.put(RideEvent.Columns.VERTICALACCURACY, event.getVerticalAccuracy());
        values.put(RideEvent.Columns.STATUS, event.getStatus());
        values.put(RideEvent.Columns.EVENTTIMESTAMP, getTime(event.getTimeStamp()));
        values.put(RideEvent.Columns.URL, event.getUrl());
        values.put(RideEvent.Columns.LOGDATE, getTime(event.getLogDate()));
        values.put(RideEvent.Columns.DATELASTUPDATED, getTime(event.getDateLastUpdated()));
        values.put(RideEvent.Columns.DATELASTSYNCHRONIZEDUP, getTime(event.getDateLastSynchronizedUp()));
        values.put(RideEvent.Columns.LOCALURL, event.getLocalUrl());
        save(RideEvent.getUri(), RideEvent.getUri(event.getRecordId()), values);
    }

    /**
     * The tracks' record id is their ride's id.
     */
    public static void saveRideTracksToDatabase(RideTracks tracks) {
        ContentValues values = new ContentValues();
        // All of the ride's points are serialized into one blob, so a save replaces them together;
        // the ride id serves as both the _id and the row URI's segment.
        values.put("_id", tracks.getRecordId());
        values.put("tracks", tracks.toByteArray());
        save(RideTrack.getUri(), RideTrack.getUri(tracks.getRecordId()), values);
    }

    /**
     * Empty, carrying the ride's id, when none are stored.
     */
    public static RideTracks getRideTracksFromDatabase(String rideId) {
        // The record id is set even when no row exists, so a caller can fill this empty object and
        // save it under the right ride.
        RideTracks tracks = new RideTracks(null);
        tracks.setRecordId(rideId);
        Cursor cursor = resolver().query(RideTrack.getUri(rideId), new String[]{"tracks"}, null, null, null);
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            tracks.fromByteArray(cursor.getBlob(0));
        }
        cursor.close();
        return tracks;
    }

    /*
        Synchronization with the service
     */

    /**
     * Syncs now and then every given number of minutes. Later calls start no second timer.
     */
    public static void start(final int minutes) {
        if (started) {
            return;
        }
        started = true;
        // The handler runs on the main looper, so every pass, including its provider queries, runs
        // on the main thread whatever thread called start.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // With a null callback the timer's passes report to no one, and a failed push is
                // retried on the next pass because its rows stay changed.
                synchronizeAll(null);
                // The runnable re-posts itself after each pass, e.g. 15 minutes gives 900000 ms;
                // MINUTE_IN_MILLIS is a long, so the product cannot overflow an int. The delay
                // counts from when the push was started, not from when the service answered, and 0
                // queues the next pass with no delay.
                handler.postDelayed(this, minutes * DateUtils.MINUTE_IN_MILLIS);
            }
        });
    }

    /**
     * Both helpers accept a null callback, which the timer uses; a success always carries a null
     * result.
     */
    private static void succeed(Callback cb) {
        if (cb != null) {
            cb.success(null);
        }
    }

    private static void fail(Callback cb, Object error) {
        if (cb != null) {
            cb.failure(error);
        }
    }

    /**
     * A service call's answer; a failure goes on to the app's callback.
     */
    private abstract static class Step<T> implements retrofit.Callback<T> {
        /**
         * The app's Callback; subclasses also read it to report success.
         */
        final Callback cb;

        Step(Callback cb) {
            this.cb = cb;
        }

        /**
         * Any HTTP or network error ends the chain here: later steps never run, and the error
         * reaches the caller as an Object.
         */
        public void failure(RetrofitError error) {
            fail(cb, error);
        }
    }

    /**
     * Rides changed since their last push, and rides with such events, each carrying those events.
     */
    private static List<Ride> getChangedRides() {
        // Rides are keyed by record id in query order, so a ride that changed itself and also has
        // changed events appears only once, with those events attached.
        Map<String, Ride> rides = new LinkedHashMap<String, Ride>();
        Cursor cursor = resolver().query(Ride.getUri(), Ride.Columns.PROJECTION, CHANGED, null, null);
        while (cursor.moveToNext()) {
            Ride ride = getRide(cursor);
            rides.put(ride.getRecordId(), ride);
        }
        cursor.close();
        // For example, if ride A changed along with its event a1, and event b1 changed on
        // unchanged ride B, the result is A with a1, then B loaded from its row with b1.
        cursor = resolver().query(RideEvent.getUri(), RideEvent.Columns.PROJECTION, CHANGED, null, null);
        while (cursor.moveToNext()) {
            RideEvent event = getRideEvent(cursor);
            Ride ride = rides.get(event.getRideId());
            if (ride == null) {
                ride = getRideFromDatabase(event.getRideId());
                // An event whose ride row is missing is left out, so it stays changed and is
                // looked at again on every sync.
                if (ride == null) {
                    continue;
                }
                rides.put(ride.getRecordId(), ride);
            }
            ride.rideEvents.add(event);
        }
        cursor.close();
        return new ArrayList<Ride>(rides.values());
    }

    /**
     * Marks what was pushed as synchronized up to the change that was sent, so a change made
     * meanwhile is still sent next time.
     */
    private static void setPushed(Ride ride) {
        // Only the sync-date columns are updated. For example, a ride read with dateLastUpdated
        // 2000 and edited to 2500 during the push gets 2000 here, so it is still sent next time.
        ContentValues values = new ContentValues();
        values.put(Ride.Columns.DATELASTSYNCHRONIZEDUP, getTime(ride.getDateLastUpdated()));
        resolver().update(Ride.getUri(ride.getRecordId()), values, null, null);
        // Only the events that were sent are marked; the ride's other events keep their state.
        for (RideEvent event : ride.rideEvents) {
            values = new ContentValues();
            values.put(RideEvent.Columns.DATELASTSYNCHRONIZEDUP, getTime(event.getDateLastUpdated()));
            resolver().update(RideEvent.getUri(event.getRecordId()), values, null, null);
        }
    }

    /**
     * Pushes the changed rides with their events in one postRides, then their tracks.
     */
    public static void synchronizeAll(final Callback cb) {
        // The changed rows are read once, here; a change made after this point waits for the next
        // call.
        final List<Ride> rides = getChangedRides();
        // With nothing to push, the callback succeeds at once and no request is made, so a Pull
        // goes straight to its fetch.
        if (rides.isEmpty()) {
            succeed(cb);
            return;
        }
        final HogToolsAPI api = new HogToolsAPI();
        // The same API object carries on to the track uploads, so all pushes of one pass share it.
        api.postRides(rides, new Step<Void>(cb) {
            public void success(Void result, Response response) {
                postRideTracks(api, rides, 0, cb);
            }
        });
    }

    private static void postRideTracks(final HogToolsAPI api, final List<Ride> rides, final int index, final Callback cb) {
        // Rows are marked pushed only after the ride post and every track upload have succeeded; a
        // failure at any step leaves all of them changed, so the whole set is sent again next
        // time.
        if (index == rides.size()) {
            for (Ride ride : rides) {
                setPushed(ride);
            }
            succeed(cb);
            return;
        }
        // Tracks are sent one request at a time in list order, and each success calls this method
        // again with the next index. For example, with three rides the tracks of rides 0, 1 and 2
        // are posted, then index 3 marks all three and succeeds.
        Ride ride = rides.get(index);
        api.postRideTracks(ride.getRecordId(), ride.getTracks(), new Step<Void>(cb) {
            public void success(Void result, Response response) {
                postRideTracks(api, rides, index + 1, cb);
            }
        });
    }

    private static boolean hasUnpushedChanges(Uri tableUri, String recordId) {
        // Returns true only when a row with this id exists and has changes not yet pushed. A
        // missing row gives false, so a pulled record is inserted. NOCASE lets an id that differs
        // only in letter case still match.
        Cursor cursor = resolver().query(tableUri, new String[]{"_id"}, "(_id = ? COLLATE NOCASE) AND " + CHANGED,
                new String[]{recordId}, null);
        boolean changed = cursor.moveToFirst();
        cursor.close();
        return changed;
    }

    private static void savePulledRide(Ride ride) {
        if (!hasUnpushedChanges(Ride.getUri(), ride.getRecordId())) {
            // Setting the sync date equal to dateLastUpdated makes the saved row not count as
            // changed, so the pulled ride is not pushed back. Only the ride's own columns are
            // stored, not any events it carries.
            ride.setDateLastSynchronizedUp(ride.getDateLastUpdated());
            saveRideToDatabase(ride);
        }
    }

    /**
     * Runs after the push: hands a new API (with the current credentials) to the pull.
     */
    private abstract static class Pull implements Callback {
        /**
         * The caller's Callback; this class tells it of a failed push, and the subclass reports
         * the pull's result to it.
         */
        final Callback cb;

        Pull(Callback cb) {
            this.cb = cb;
        }

        abstract void pull(HogToolsAPI api);

        /**
         * The push's result is ignored; the fetch starts only now, after every push step has
         * succeeded.
         */
        public void success(Object result) {
            pull(new HogToolsAPI());
        }

        public void failure(Object error) {
            fail(cb, error);
        }
    }

    /**
     * Pulls the profile's rides after the push; a ride edited locally since the push read its rows
     * keeps its local version.
     */
    public static void synchronizeRides(final String profileId, final Callback cb) {
        synchronizeAll(new Pull(cb) {
            void pull(HogToolsAPI api) {
                api.getRides(profileId, null, new Step<List<Ride>>(cb) {
                    public void success(List<Ride> rides, Response response) {
                        for (Ride ride : rides) {
                            savePulledRide(ride);
                        }
                        succeed(cb);
                    }
                });
            }
        });
    }

    public static void synchronizeRide(final String rideId, final Callback cb) {
        synchronizeAll(new Pull(cb) {
            void pull(HogToolsAPI api) {
                api.getRide(rideId, new Step<Ride>(cb) {
                    public void success(Ride ride, Response response) {
                        savePulledRide(ride);
                        succeed(cb);
                    }
                });
            }
        });
    }

    public static void synchronizeRideEvents(final String rideId, final Callback cb) {
        synchronizeAll(new Pull(cb) {
            void pull(HogToolsAPI api) {
                api.getRideEvents(rideId, null, new Step<List<RideEvent>>(cb) {
                    public void success(List<RideEvent> events, Response response) {
                        // Each event is checked on its own, so one edited event keeps its local
                        // version while the ride's other events are replaced.
                        for (RideEvent event : events) {
                            if (!hasUnpushedChanges(RideEvent.getUri(), event.getRecordId())) {
                                event.setDateLastSynchronizedUp(event.getDateLastUpdated());
                                saveRideEventToDatabase(event);
                            }
                        }
                        succeed(cb);
                    }
                });
            }
        });
    }

    /**
     * The pulled tracks replace the local ones unless the ride has changes not yet pushed.
     */
    public static void synchronizeRideTracks(final String rideId, final Callback cb) {
        synchronizeAll(new Pull(cb) {
            void pull(HogToolsAPI api) {
                api.getRideTracks(rideId, null, new Step<List<RideTrack>>(cb) {
                    public void success(List<RideTrack> pulled, Response response) {
                        // The ride's row decides, since tracks carry no dates of their own. All
                        // pulled points replace the stored blob at once, and an empty list stores
                        // an empty track.
                        if (!hasUnpushedChanges(Ride.getUri(), rideId)) {
                            RideTracks tracks = new RideTracks(null);
                            tracks.setRecordId(rideId);
                            tracks.addAll(pulled);
                            saveRideTracksToDatabase(tracks);
                        }
                        succeed(cb);
                    }
                });
            }
        });
    }

    /*
        Connections (bros)
     */

    /**
     * Saves each of the profile's connections, and a Profiles row for the other side of each, where
     * the bros list reads the name it shows.
     */
    public static void synchronizeProfileConnections(String profileId, final Callback cb) {
        // Unlike the ride pulls, there is no push first and no check for local changes, so every
        // connection the service returns overwrites its row. profileId must not be null, because
        // it is compared with each connection's recipient.
        new HogToolsAPI().getProfileConnections(profileId, null, new Step<List<Connection>>(cb) {
            public void success(List<Connection> connections, Response response) {
                for (Connection connection : connections) {
                    ContentValues values = new ContentValues();
                    values.put(Connection.Columns.ID, connection.getRecordId());
                    values.put(Connection.Columns.FROMPROFILEID, connection.getFromProfileId());
                    values.put(Connection.Columns.TOPROFILEID, connection.getToProfileId());
                    values.put(Connection.Columns.TOPROFILEEMAIL, connection.getToProfileEmail());
                    values.put(Connection.Columns.TOPROFILENAME, connection.getToProfileName());
                    values.put(Connection.Columns.RIDEID, connection.getRideId());
                    values.put(Connection.Columns.KIND, connection.getKind());
                    values.put(Connection.Columns.STATUS, connection.getStatus());
                    values.put(Connection.Columns.DATECREATED, getTime(connection.getDateCreated()));
                    values.put(Connection.Columns.ROLE, connection.getRole());
                    values.put(Connection.Columns.COMMENT, connection.getComment());
                    values.put(Connection.Columns.DATELASTUPDATED, getTime(connection.getDateLastUpdated()));
                    values.put(Connection.Columns.DATELASTSYNCHRONIZEDUP, getTime(connection.getDateLastSynchronizedUp()));
                    save(Connection.getUri(), Connection.getUri(connection.getRecordId()), values);

                    // A connection without a recipient id saves no profile row.
                    if (!TextUtils.isEmpty(connection.getToProfileId())) {
                        saveProfile(connection.getToProfileId(), connection.getToProfileName(), connection.getToProfileEmail());
                    }
                    // An invite to this profile names its sender by id alone.
                    if (profileId.equalsIgnoreCase(connection.getToProfileId())
                            && Connection.Statuses.INVITE.equals(connection.getStatus())) {
                        // There is one lookup per incoming invite; the lookups run in parallel and
                        // may finish after cb has already been told of success.
                        new HogToolsAPI().getProfile(connection.getFromProfileId(), new retrofit.Callback<Profile>() {
                            public void success(Profile sender, Response response) {
                                saveProfile(sender.getRecordId(), sender.getName(), sender.getEmail());
                                // The bros list reloads with its connections, and then shows the name.
                                resolver().notifyChange(Connection.getUri(), null);
                            }

                            // A failed lookup is dropped, and the sender's row stays unwritten
                            // until a later sync tries again.
                            public void failure(RetrofitError error) {
                            }
                        });
                    }
                }
                // Success is reported as soon as the rows are written, without waiting for the
                // sender lookups; an empty list succeeds with nothing saved.
                succeed(cb);
            }
        });
    }

    /**
     * Writes only the id, name and email; on an existing row, save's update leaves the other
     * profile columns as they were. A null name or email is stored as NULL.
     */
    private static void saveProfile(String profileId, String name, String email) {
        ContentValues values = new ContentValues();
        values.put("_id", profileId);
        values.put("name", name);
        values.put("email", email);
        save(Profile.getUri(), Profile.getUri(profileId), values);
    }

    /**
     * A connection call's answer: reported, and after success the connections are pulled again.
     */
    private static class ConnectionChange extends Step<Void> {
        ConnectionChange(Callback cb) {
            super(cb);
        }

        /**
         * The caller hears of success before the refresh, and the refresh is started with no
         * callback, so its failure goes unreported. It uses the stored profile id, which is empty
         * when no one has signed in.
         */
        public void success(Void result, Response response) {
            succeed(cb);
            synchronizeProfileConnections(getProfileId(), null);
        }
    }

    /**
     * The four calls act as the stored signed-in profile and differ only in the service method;
     * each reports through ConnectionChange, so a success also refreshes the connections.
     */
    public static void postCreateConnectionInvite(String toProfileId, String toEmail, Callback cb) {
        new HogToolsAPI().postCreateConnectionInvite(getProfileId(), toProfileId, toEmail, new ConnectionChange(cb));
    }

    public static void postAcceptConnectionInvite(String connectionId, Callback cb) {
        new HogToolsAPI().postAcceptConnection(getProfileId(), connectionId, new ConnectionChange(cb));
    }

    public static void postDeclineConnectionInvite(String connectionId, Callback cb) {
        new HogToolsAPI().postDeclineConnection(getProfileId(), connectionId, new ConnectionChange(cb));
    }

    public static void postDeleteConnection(String connectionId, Callback cb) {
        new HogToolsAPI().postDeleteConnection(getProfileId(), connectionId, new ConnectionChange(cb));
    }
}
