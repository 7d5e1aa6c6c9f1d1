/*
 * Robolectric tests of the main screen. They cover the map shown on the first location, recording
 * a ride with its events and track points, photos taken while recording, and rides left in the
 * Tracking state. Each test builds MainActivity through start(), and the After hook destroys
 * whichever controller start() made last. Rides and events are read back through the app's content
 * provider and Synchronize.
 */
package com.evnovo.hogtools;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideEvent;
import com.evnovo.hogtools.Data.RideTrack;
import com.evnovo.hogtools.Data.RideTracks;
import com.evnovo.hogtools.Data.Synchronize;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.evnovo.hogtools.TestSupport.fix;
import static com.evnovo.hogtools.TestSupport.idle;
import static com.evnovo.hogtools.TestSupport.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private GoogleMap map() {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private Ride onlyRide() {
        // Fails unless exactly one ride is stored, then loads that ride by its id.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Ride.getUri(), new String[]{"_id"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        Ride ride = Synchronize.getRideFromDatabase(cursor.getString(0));
        cursor.close();
        return ride;
    }

    static List<RideEvent> events(String rideId) {
        // Events are sorted by timestamp, so index 0 is the ride's first event.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(RideEvent.getUri(), new String[]{"_id"},
                "rideId = ?", new String[]{rideId}, "eventTimeStamp");
        List<RideEvent> events = new ArrayList<RideEvent>();
        while (cursor.moveToNext()) {
            events.add(Synchronize.getRideEventFromDatabase(cursor.getString(0)));
        }
        cursor.close();
        return events;
    }

    static List<String> eventNames(String rideId) {
        List<String> names = new ArrayList<String>();
        for (RideEvent event : events(rideId)) {
            names.add(event.getName());
        }
        return names;
    }

    private void record() throws Exception {
        // Clicks record and lets queued work run, so the database and map reflect the toggle
        // before any check.
        activity.findViewById(R.id.recordButton).performClick();
        idle();
    }

    @Test
    public void startShowsTheMainScreenAndTheFirstFixShowsTheMap() throws Exception {
        start();
        // The middle section stays hidden and the camera button disabled until a location arrives
        // and recording starts.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.MiddleSection).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonCamera).isEnabled());

        sendFix(fix(45.0, -93.0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MiddleSection).getVisibility());
        assertEquals(45.0, map().getCameraPosition().target.latitude, 1e-9);
        // The first location centers the map on itself at zoom 12.
        assertEquals(12f, map().getCameraPosition().zoom, 0);
        assertTrue(map().isMyLocationEnabled());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
    }

    @Test
    public void recordingSavesTheRideEventsAndFarApartFixesAndStoppingCompletesIt() throws Exception {
        start();
        record();
        Ride ride = onlyRide();
        assertEquals("Tracking", ride.getStatus());
        assertEquals("[Tracking on]", eventNames(ride.getRecordId()).toString());
        assertTrue(activity.findViewById(R.id.buttonCamera).isEnabled());
        // Recording adds one route line, red and 5 wide.
        Polyline route = map().getPolylines().get(0);
        assertEquals(Color.RED, route.getColor());
        assertEquals(5f, route.getWidth(), 0);

        sendFix(fix(45.0, -93.0));
        sendFix(fix(45.0005, -93.0));   // about 55 m on: dropped
        sendFix(fix(45.01, -93.0));     // about 1.1 km on
        RideTracks tracks = Synchronize.getRideTracksFromDatabase(ride.getRecordId());
        // Two of the three points are stored and drawn, and the last stored one is the far point.
        assertEquals(2, tracks.size());
        assertEquals(45.01, tracks.get(1).getLatitude(), 1e-9);
        assertEquals(-93.0, tracks.get(1).getLongitude(), 1e-9);
        assertEquals(2, route.getPoints().size());

        // Pressing record again asks for confirmation, and the positive button stops recording.
        record();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Turn Recording Off?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Completed", onlyRide().getStatus());
        assertEquals("[Tracking on, Tracking off]", eventNames(ride.getRecordId()).toString());
        // Stopping removes the route line and disables the camera button.
        assertTrue(map().getPolylines().isEmpty());
        assertFalse(activity.findViewById(R.id.buttonCamera).isEnabled());
    }

    @Test
    public void aPhotoTakenDuringARideIsSavedAsAPhotoEventWithTheLastLocation() throws Exception {
        // Registers a camera activity that handles ACTION_IMAGE_CAPTURE, so the app finds an app
        // to take the photo.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        // Installs the media-store stub under MediaStore.AUTHORITY before the screen starts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        record();
        sendFix(fix(45.0, -93.0));

        activity.findViewById(R.id.buttonCamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera answers RESULT_OK with no data intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // Index 1, because the photo event follows Tracking on. It takes the coordinates of the
        // last location.
        RideEvent photo = events(onlyRide().getRecordId()).get(1);
        assertEquals("photo", photo.getKind());
        assertEquals(45.0, photo.getLatitude(), 1e-9);
        assertEquals(-93.0, photo.getLongitude(), 1e-9);
        // The photo's file exists, and the last broadcast asks the media scanner to add that same
        // file.
        assertTrue(new File(photo.getLocalUrl()).exists());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(photo.getLocalUrl())), scan.getData());

        // The system recreates the screen while the camera is in front.
        activity.findViewById(R.id.buttonCamera).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        // The result is delivered to the rebuilt instance, whose new photo event must still point
        // at an existing file.
        controller.recreate();
        activity = controller.get();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        List<RideEvent> events = events(onlyRide().getRecordId());
        assertEquals("photo", events.get(events.size() - 1).getKind());
        assertTrue(new File(events.get(events.size() - 1).getLocalUrl()).exists());
    }

    /** The platform's media store, which hands the camera a content URI for the app's file. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with a fixed content URI under EXTRA_STREAM. Every other method
            // returns null or 0.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Saves a Tracking ride that started the given number of milliseconds ago. It has one track
     * point per latitude, all at longitude -93.
     */
    private static Ride trackingRide(long startedMillisAgo, double... latitudes) {
        Ride ride = new Ride();
        ride.setDeviceId("DEVICEID");
        ride.setProfileId("");
        ride.setKind("Ride");
        ride.setStatus("Tracking");
        ride.setName("In Progress");
        ride.setDateStarted(new Date(System.currentTimeMillis() - startedMillisAgo));
        ride.setDateLastUpdated(new Date());
        Synchronize.saveRideToDatabase(ride);
        RideTracks tracks = Synchronize.getRideTracksFromDatabase(ride.getRecordId());
        for (int i = 0; i < latitudes.length; i++) {
            RideTrack track = new RideTrack();
            track.setLatitude(latitudes[i]);
            track.setLongitude(-93);
            // Point i is stamped (i + 1) minutes after the start, so with two points the last one
            // lies 2 minutes in.
            track.setDate(new Date(ride.getDateStarted().getTime() + 60000 * (i + 1)));
            tracks.add(track);
        }
        Synchronize.saveRideTracksToDatabase(tracks);
        return ride;
    }

    @Test
    public void aRestartResumesARideStartedLessThanADayAgoAndClosesOlderOnes() throws Exception {
        long hour = 3600000;
        Ride recent = trackingRide(hour, 45.0, 45.1);
        // One ride is an hour old and one is 30 hours old, on either side of the one-day cut.
        Ride old = trackingRide(30 * hour, 44.0, 44.1);
        start();

        assertEquals("Tracking", Synchronize.getRideFromDatabase(recent.getRecordId()).getStatus());
        // The recent ride stays Tracking and gains a Resumed tracking event. Its two points redraw
        // the route, and the record button shows the stop icon.
        assertEquals("[Resumed tracking]", eventNames(recent.getRecordId()).toString());
        assertEquals(2, map().getPolylines().get(0).getPoints().size());
        assertEquals(R.drawable.navstop, shadowOf(((ImageButton) activity.findViewById(R.id.recordButton)).getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.buttonCamera).isEnabled());

        // Back, then the launcher again: each fix is saved once.
        controller.pause().stop().destroy();
        start();
        sendFix(fix(45.2, -93.0));
        // Two stored points plus the new location make three, both in the database and on the
        // route.
        assertEquals(3, Synchronize.getRideTracksFromDatabase(recent.getRecordId()).size());
        assertEquals(3, map().getPolylines().get(0).getPoints().size());

        Ride closed = Synchronize.getRideFromDatabase(old.getRecordId());
        // The old ride ends at its last point: start plus 120000 ms, the second point's stamp. The
        // Tracking off event carries the same time.
        Date lastFix = new Date(old.getDateStarted().getTime() + 120000);
        assertEquals("Completed", closed.getStatus());
        assertEquals(lastFix, closed.getDateEnded());
        RideEvent off = events(old.getRecordId()).get(0);
        assertEquals("Tracking off", off.getName());
        assertEquals(lastFix, off.getTimeStamp());
    }
}
