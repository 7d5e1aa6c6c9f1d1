package com.evnovo.hogtools;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;

import com.cocosw.bottomsheet.BottomSheet;
import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideTrack;
import com.evnovo.hogtools.Data.RideTracks;
import com.evnovo.hogtools.Data.Synchronize;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static com.evnovo.hogtools.TestSupport.click;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayAndShareTest {
    /**
     * Ride saved before each test; its record id links the saved tracks and the rideId extra that
     * every activity here is opened with.
     */
    private Ride ride;

    @Before
    public void aRideWithTracks() {
        // Points the app's service at loopback port 1 rather than at any service address.
        TestSupport.useService("http://127.0.0.1:1");
        // Empty profile id and a start time of 0 ms ago, so the ride starts now.
        ride = RideListTest.saveRide("", "Sunday", "Completed", 0);
        // Reads the ride's stored track collection so the new points join it and are saved back
        // together in one call.
        RideTracks tracks = Synchronize.getRideTracksFromDatabase(ride.getRecordId());
        for (int i = 0; i < 3; i++) {
            RideTrack track = new RideTrack();
            // Latitudes are 45.00, 45.01 and 45.02, at times 0, 60000 and 120000 ms; Play's test
            // expects the last point, 45.02, to end the route and centre the camera.
            track.setLatitude(45 + i / 100.0);
            track.setLongitude(-93);
            track.setDate(new Date(60000 * i));
            tracks.add(track);
        }
        Synchronize.saveRideTracksToDatabase(tracks);
    }

    /**
     * Runs the detail activity through setup() for the saved ride, passing its record id as the
     * rideId extra.
     */
    private RideDetailActivity detail() {
        return Robolectric.buildActivity(RideDetailActivity.class, new Intent().putExtra("rideId", ride.getRecordId())).setup().get();
    }

    private static void addActivity(String packageName, String action, String type, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A malformed type is rethrown unchecked, so callers need not declare the checked
            // exception.
            throw new IllegalArgumentException(e);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // addActivityIfNotPresent keeps a repeated call from adding the component twice before its
        // filter is attached.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void signedOutPlayAndShareAskToLogIn() throws Exception {
        RideDetailActivity detail = detail();
        // No username is set, so each button must stop at the login alert; each alert is dismissed
        // before the next click so getLatestAlertDialog refers to the right one.
        for (String button : new String[]{"Play", "Share"}) {
            click(detail, button);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please Login"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Neither button may have queued an activity start.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void playReplaysEveryPointOfTheRide() throws Exception {
        // Setting a username is enough for Play to go past the login check.
        Synchronize.setUsername("rider@example.com");
        RideDetailActivity detail = detail();
        click(detail, "Play");
        Intent play = shadowOf(detail).getNextStartedActivity();
        // Builds the player from exactly the intent the detail screen fired, so the player gets
        // the extras the app passes.
        RidePlayerActivity player = Robolectric.buildActivity(RidePlayerActivity.class, play).setup().get();
        assertEquals("Sunday", player.getTitle());
        GoogleMap map = ((SupportMapFragment) player.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Advances the main looper's clock ten seconds so any delayed main-thread work the player
        // posted has run before the route and camera are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(3, route.size());
        // Index 2 is the third point, latitude 45 + 2/100.0 = 45.02; the camera resting on it
        // shows the replay finished at the last point.
        assertEquals(45.02, route.get(2).latitude, 1e-9);
        assertEquals(45.02, map.getCameraPosition().target.latitude, 1e-9);
    }

    /**
     * Clicks the row at the given position in the first AbsListView found in the dialog's window,
     * which is how the bottom sheet lists its items.
     */
    private static void pick(Dialog sheet, int position) {
        AbsListView items = (AbsListView) TestSupport.find(sheet.getWindow().getDecorView(), AbsListView.class);
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
    }

    @Test
    public void shareSendsTheMapImageToAMailAppOrOpensFacebooksShareDialog() throws Exception {
        Synchronize.setUsername("rider@example.com");
        // A mail app that answers SENDTO for mailto URIs, and a Facebook package that answers
        // plain-text SEND; with these installed, the sheet is expected to hold two entries.
        addActivity("com.example.mail", Intent.ACTION_SENDTO, null, "mailto");
        addActivity("com.facebook.katana", Intent.ACTION_SEND, "text/plain", null);
        HttpServer proxy = TestSupport.imageServer();
        // JVM-wide proxy properties send the app's plain HTTP fetches to the local image server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        // A device grants the manifest's internet permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // The user comes from the main screen, which initialises the Facebook SDK.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            final RideDetailActivity detail = detail();
            click(detail, "Share");
            BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
            // Mail is at position 0 and Facebook at position 1.
            assertEquals(2, sheet.getMenu().size());
            pick(sheet, 0);
            // The mail share completes asynchronously, so the test polls until an activity start
            // is queued.
            waitFor("the mail app", () -> shadowOf(detail).peekNextStartedActivity() != null);
            Intent mail = shadowOf(detail).getNextStartedActivity();
            assertEquals("com.example.mail", mail.getComponent().getPackageName());
            // The app sends ACTION_SEND aimed at the mail package's component, even though the
            // filter was registered for SENDTO.
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("Sunday ride", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // The attached stream must name a non-empty file on disk.
            assertTrue(new File(mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).length() > 0);

            click(detail, "Share");
            pick(ShadowDialog.getLatestDialog(), 1);
            // Picking Facebook opens the Facebook SDK's own activity; MainActivity was built above
            // so the SDK is initialised.
            assertEquals("com.facebook.FacebookActivity", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Runs even when an assertion fails: moves the proxy port away from the image server,
            // stops the server at once and destroys the main activity.
            System.setProperty("http.proxyPort", "1");
            proxy.stop(0);
            main.destroy();
        }
    }
}
