/*
 * Robolectric tests of syncing between the app's database and a HogToolsServer run in-process.
 * Before each test, a rider signs in against a fresh server, and the server is stopped afterwards.
 * Helpers read rides, events and tracks back over HTTP with the rider's credentials, post a ride
 * as if recorded on another device, and find the only local ride. The tests cover pushing a
 * recorded ride, the fifteen-minute timer, pulling on list refresh, pulling tracks and events when
 * a ride is opened, failure reporting, the settings address, and a rule: only changed records are
 * pushed, and local edits not yet pushed survive a pull.
 */
package com.evnovo.hogtools;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideEvent;
import com.evnovo.hogtools.Data.RideTrack;
import com.evnovo.hogtools.Data.RideTracks;
import com.evnovo.hogtools.Data.Synchronize;
import com.evnovo.hogtools.service.HogToolsServer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static com.evnovo.hogtools.TestSupport.fix;
import static com.evnovo.hogtools.TestSupport.http;
import static com.evnovo.hogtools.TestSupport.sendFix;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class SyncTest {
    /**
     * In-process service for the current test; getAddress() gives the base URL used for requests,
     * and the settings test expects the app to hold it after sign-in.
     */
    private HogToolsServer server;
    /**
     * Profile id returned for the signed-in rider; rides are stored and queried under it.
     */
    private String profileId;

    @Before
    public void signIn() throws Exception {
        server = new HogToolsServer(0);
        profileId = TestSupport.signIn(server, "rider@example.com", "Rider");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * GETs a path on the service as the signed-in rider and returns the response body.
     */
    private String get(String path) throws Exception {
        return http("GET", server.getAddress() + path, null, "rider@example.com", "pw");
    }

    private JsonArray serverRides() throws Exception {
        return new JsonParser().parse(get("/1_1/rides/?profileId=" + profileId)).getAsJsonArray();
    }

    /**
     * Reads one field of a ride on the service as a string.
     */
    private String serverRide(String rideId, String field) throws Exception {
        return new JsonParser().parse(get("/1_1/rides/" + rideId)).getAsJsonObject().get(field).getAsString();
    }

    /** A ride recorded on another device, with its events and tracks, on the service. */
    private void postElsewhere(String rideId, String name) throws Exception {
        // The ride is Completed, comes from deviceId "other" and carries two log events. Its
        // tracks go in a separate POST as strings of longitude, latitude, altitude and time, in
        // that order.
        String ride = "[{\"recordId\":\"" + rideId + "\",\"profileId\":\"" + profileId + "\",\"name\":\"" + name
                + "\",\"kind\":\"Ride\",\"status\":\"Completed\",\"deviceId\":\"other\",\"startDate\":\"2026-12-01T10:00:00.000+0000\","
                + "\"dateLastUpdated\":\"2026-12-01T11:00:00.000+0000\",\"rideEvents\":["
                + "{\"recordId\":\"" + rideId + "-on\",\"rideId\":\"" + rideId + "\",\"kind\":\"log\",\"name\":\"Tracking on\",\"status\":\"\",\"timeStamp\":\"2026-12-01T10:00:00.000+0000\"},"
                + "{\"recordId\":\"" + rideId + "-off\",\"rideId\":\"" + rideId + "\",\"kind\":\"log\",\"name\":\"Tracking off\",\"status\":\"\",\"timeStamp\":\"2026-12-01T11:00:00.000+0000\"}]}]";
        http("POST", server.getAddress() + "/1_1/rides/", ride, "rider@example.com", "pw");
        http("POST", server.getAddress() + "/1_1/rides/" + rideId + "/tracks",
                "[\"-93.1,45.1,200.0,2026-12-01T10:10:00.000Z\",\"-93.2,45.2,210.0,2026-12-01T10:20:00.000Z\"]", "rider@example.com", "pw");
    }

    /** Opens the profile's ride list, whose start refreshes it, and waits for its spinner to end. */
    private void openTheRideListAndWaitForItsRefreshToEnd() throws Exception {
        RideListActivity activity = Robolectric.buildActivity(RideListActivity.class,
                new Intent().putExtra("profileId", profileId)).setup().get();
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // setup() has already started the refresh, so the wait covers it from its start to its
        // end.
        waitFor("the spinner to end", () -> !spinner.isRefreshing());
    }

    /**
     * Queries the ride table's _id column through the content resolver; asserting a single row
     * makes the returned id unambiguous.
     */
    private static String onlyRideId() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Ride.getUri(), new String[]{"_id"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String rideId = cursor.getString(0);
        cursor.close();
        return rideId;
    }

    @Test
    public void aRecordedRideReachesTheServiceWithItsEventsAndTracks() throws Exception {
        // The record button starts tracking, and idle lets it begin before two locations are sent.
        // Pressing the button again asks for confirmation, and the positive button ends the ride.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.recordButton).performClick();
        TestSupport.idle();
        sendFix(fix(45.0, -93.0));
        sendFix(fix(45.01, -93.05));
        controller.get().findViewById(R.id.recordButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String rideId = onlyRideId();
        // The push runs asynchronously, so the test polls the service until the ride is Completed
        // and both track points have arrived.
        waitFor("the completed ride and its tracks", () -> serverRide(rideId, "status").equals("Completed")
                && new JsonParser().parse(get("/1_1/rides/" + rideId + "/tracks")).getAsJsonArray().size() == 2);
        controller.destroy();

        String events = get("/1_1/rides/" + rideId + "/rideevents");
        assertTrue(events.contains("\"Tracking on\"") && events.contains("\"Tracking off\""));
        JsonArray tracks = new JsonParser().parse(get("/1_1/rides/" + rideId + "/tracks")).getAsJsonArray();
        // Tracks come back as longitude, latitude and altitude, each with six decimals, followed
        // by the time; index 1 is the second location sent.
        assertTrue(tracks.get(1).getAsString().startsWith("-93.050000,45.010000,100.000000,"));
    }

    @Test
    public void startSyncsNowAndThenEveryFifteenMinutesWithOneTimer() throws Exception {
        // Clears Synchronize's private static started flag by reflection, so start(15) acts as a
        // first start even if an earlier test in the same JVM started it.
        Field started = Synchronize.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        Ride ride = RideListTest.saveRide(profileId, "First", "Completed", 0);
        // A fresh dateLastUpdated, later than the 1000 ms sync stamp, marks the ride as changed.
        ride.setDateLastUpdated(new Date());
        Synchronize.saveRideToDatabase(ride);

        // The first start syncs at once.
        Synchronize.start(15);
        waitFor("the first sync", () -> serverRides().size() == 1);
        ride.setName("Second");
        ride.setDateLastUpdated(new Date());
        Synchronize.saveRideToDatabase(ride);
        // A second start must not sync again: after idling, the service still holds the old name.
        Synchronize.start(15);
        TestSupport.idle();
        assertEquals("First", serverRide(ride.getRecordId(), "name"));

        // Advancing the main looper fifteen minutes should fire the timer, which pushes the
        // renamed ride.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor("the timed sync", () -> serverRide(ride.getRecordId(), "name").equals("Second"));
    }

    @Test
    public void theRideListRefreshPullsRidesAndASwipedRideReachesTheServiceAsDeleted() throws Exception {
        // This ride exists only on the service; opening the list refreshes it and pulls the ride
        // in.
        postElsewhere("r1", "Elsewhere");
        RideListActivity activity = Robolectric.buildActivity(RideListActivity.class,
                new Intent().putExtra("profileId", profileId)).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor("the pulled ride", () -> list.getChildCount() == 1);
        assertEquals("Elsewhere", ((TextView) list.getChildAt(0).findViewById(R.id.rideName)).getText().toString());

        // The swipe marks the ride Deleted locally, and the explicit refresh pushes that status.
        // The list then drops the row and the spinner stops.
        TestSupport.swipe(list, 0);
        activity.onRefresh();
        waitFor("the deleted ride on the service", () -> serverRide("r1", "status").equals("Deleted"));
        waitFor("the list to follow", () -> list.getChildCount() == 0);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void openingAPulledRideSyncsItsTracksAndDrawsItsRouteAndItsEventsComeOnRefresh() throws Exception {
        postElsewhere("r2", "Pulled");
        TestSupport.Result pulled = new TestSupport.Result();
        // Pulling the rides brings the ride but none of its tracks; those arrive when its detail
        // screen opens.
        Synchronize.synchronizeRides(profileId, pulled);
        assertTrue(pulled.await().succeeded);
        assertEquals(0, Synchronize.getRideTracksFromDatabase("r2").size());

        final RideDetailActivity detail = Robolectric.buildActivity(RideDetailActivity.class,
                new Intent().putExtra("rideId", "r2")).setup().get();
        final SupportMapFragment map = (SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map);
        waitFor("the route", () -> !map.getMap().getPolylines().isEmpty());
        List<LatLng> route = map.getMap().getPolylines().get(0).getPoints();
        assertEquals(2, route.size());
        // The second point was posted as -93.2,45.2, with longitude first in the service's format,
        // whereas LatLng holds latitude first.
        assertEquals(45.2, route.get(1).latitude, 1e-9);
        assertEquals(-93.2, route.get(1).longitude, 1e-9);
        assertEquals("Pulled", detail.getTitle());

        RideEventListActivity events = Robolectric.buildActivity(RideEventListActivity.class,
                new Intent().putExtra("rideId", "r2")).setup().get();
        final ListView list = (ListView) events.findViewById(R.id.listView);
        // The events arrive with the event list's refresh, newest first, so Tracking off comes
        // before Tracking on.
        waitFor("the pulled events", () -> list.getChildCount() == 2);
        assertEquals("Tracking off", ((TextView) list.getChildAt(0).findViewById(R.id.rideEventName)).getText().toString());
    }

    @Test
    public void withTheServiceStoppedOrTheWrongPasswordARefreshEndsItsSpinnerAndReportsTheFailure() throws Exception {
        // With a wrong password, the result's error mentions the service's 401 answer.
        Synchronize.setPassword("wrong");
        TestSupport.Result unauthorized = new TestSupport.Result();
        Synchronize.synchronizeRides(profileId, unauthorized);
        assertTrue(unauthorized.await().error.toString().contains("401"));

        // With the service stopped, the list's refresh must still end its spinner, and an event
        // sync must report an error.
        server.stop();
        Synchronize.setPassword("pw");
        openTheRideListAndWaitForItsRefreshToEnd();
        TestSupport.Result failed = new TestSupport.Result();
        Synchronize.synchronizeRideEvents("any", failed);
        assertTrue(failed.await().error != null);
    }

    @Test
    public void theSettingsScreenSetsTheServiceAddressTheAppUses() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditTextPreference address = (EditTextPreference) settings.findPreference("serviceAddress");
        // After sign-in the preference holds the test server's address. Changing it takes effect
        // for the next sync, so a sync to loopback port 1 reports an error.
        assertEquals(server.getAddress(), address.getText());
        address.setText("http://127.0.0.1:1");
        TestSupport.Result unreachable = new TestSupport.Result();
        Synchronize.synchronizeRides(profileId, unreachable);
        assertTrue(unreachable.await().error != null);

        // An empty address makes the app fall back to its built-in default, read after a refresh.
        address.setText("");
        openTheRideListAndWaitForItsRefreshToEnd();
        assertEquals("https://www.rideservice.example/HogToolsService", Synchronize.getServiceAddress());
    }

    /**
     * Saves a log event of the ride. With changed set, dateLastUpdated is 5000 ms, after the 1000
     * ms sync stamp, so only that event counts as changed; otherwise both stamps are 1000 ms.
     */
    private RideEvent event(Ride ride, String name, boolean changed) {
        RideEvent event = new RideEvent();
        event.setRideId(ride.getRecordId());
        event.setKind("log");
        event.setName(name);
        event.setStatus("");
        event.setTimeStamp(new Date());
        event.setDateLastUpdated(new Date(changed ? 5000 : 1000));
        event.setDateLastSynchronizedUp(new Date(1000));
        Synchronize.saveRideEventToDatabase(event);
        return event;
    }

    @Test
    public void onlyChangesArePushedAPulledRideKeepsUnpushedChangesAndTracksComeBackAsSent() throws Exception {
        // Unchanged has equal stamps and should not be pushed. The ride with one changed event
        // should be pushed with just that event. Local 1 is changed and has one track. The service
        // should therefore end with two rides.
        RideListTest.saveRide(profileId, "Unchanged", "Completed", 0);
        Ride withEvent = RideListTest.saveRide(profileId, "Has a changed event", "Completed", 0);
        event(withEvent, "Synced", false);
        event(withEvent, "Renamed", true);
        Ride ride = RideListTest.saveRide(profileId, "Local 1", "Completed", 0);
        ride.setDateLastUpdated(new Date());
        Synchronize.saveRideToDatabase(ride);
        RideTracks tracks = Synchronize.getRideTracksFromDatabase(ride.getRecordId());
        RideTrack track = new RideTrack();
        track.setLatitude(45.123456);
        track.setLongitude(-93.654321);
        track.setAltitude(250);
        track.setDate(new Date(1765000000000L));
        tracks.add(track);
        Synchronize.saveRideTracksToDatabase(tracks);

        TestSupport.Result synced = new TestSupport.Result();
        Synchronize.synchronizeRides(profileId, synced);
        // A change made while the sync runs is not overwritten by the pull, and is pushed next time.
        ride.setName("Local 2");
        // Stamped one second ahead of now, so this edit counts as a change that the running sync
        // did not push.
        ride.setDateLastUpdated(new Date(System.currentTimeMillis() + 1000));
        Synchronize.saveRideToDatabase(ride);
        // The sync pushed Local 1, while the edit made during it stays in the database unpushed.
        assertTrue(synced.await().succeeded);
        assertEquals(2, serverRides().size());
        String events = get("/1_1/rides/" + withEvent.getRecordId() + "/rideevents");
        assertTrue(events.contains("Renamed") && !events.contains("Synced"));
        assertEquals("Local 1", serverRide(ride.getRecordId(), "name"));
        assertEquals("Local 2", Synchronize.getRideFromDatabase(ride.getRecordId()).getName());

        TestSupport.Result pushed = new TestSupport.Result();
        // A full sync then pushes Local 2.
        Synchronize.synchronizeAll(pushed);
        assertTrue(pushed.await().succeeded);
        assertEquals("Local 2", serverRide(ride.getRecordId(), "name"));
        // Deletes the local tracks so the next call must pull them from the service; they should
        // come back with the same coordinates and time.
        RuntimeEnvironment.getApplication().getContentResolver().delete(RideTrack.getUri(ride.getRecordId()), null, null);
        TestSupport.Result pulled = new TestSupport.Result();
        Synchronize.synchronizeRideTracks(ride.getRecordId(), pulled);
        assertTrue(pulled.await().succeeded);
        RideTrack back = Synchronize.getRideTracksFromDatabase(ride.getRecordId()).get(0);
        assertEquals(45.123456, back.getLatitude(), 1e-9);
        assertEquals(-93.654321, back.getLongitude(), 1e-9);
        assertEquals(track.getDate(), back.getDate());

        // The service's change reaches a ride with nothing left to push.
        JsonObject remote = new JsonParser().parse(get("/1_1/rides/" + ride.getRecordId())).getAsJsonObject();
        // Posts the service's own copy under a new name; with nothing local left to push, syncing
        // the ride takes the service's name.
        remote.addProperty("name", "Renamed elsewhere");
        http("POST", server.getAddress() + "/1_1/rides/", "[" + remote + "]", "rider@example.com", "pw");
        TestSupport.Result again = new TestSupport.Result();
        Synchronize.synchronizeRide(ride.getRecordId(), again);
        assertTrue(again.await().succeeded);
        assertEquals("Renamed elsewhere", Synchronize.getRideFromDatabase(ride.getRecordId()).getName());
    }
}
