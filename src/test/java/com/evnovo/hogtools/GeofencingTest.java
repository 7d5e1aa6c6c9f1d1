/*
 * Robolectric tests of geofencing through three paths: GeofencingActivity opened from the main
 * screen's menu, GeofencingModel driven directly, and GeofenceTransitionsIntentService turning
 * transitions into notifications. Locations are delivered with TestSupport. notifications() runs
 * the service intents the platform queued and returns every notification text posted so far. The
 * model reports results as local broadcasts with action geofencingUpdate and a status extra.
 */
package com.evnovo.hogtools;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.evnovo.hogtools.TestSupport.click;
import static com.evnovo.hogtools.TestSupport.fix;
import static com.evnovo.hogtools.TestSupport.idle;
import static com.evnovo.hogtools.TestSupport.sendFix;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    @Before
    public void offline() {
        TestSupport.useService("http://127.0.0.1:1");
        // A device grants the manifest's location permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void noProxy() {
        // Overwrites the proxy port that the first test points at its image server, so the setting
        // does not outlast that server.
        System.setProperty("http.proxyPort", "1");
    }

    /** Runs the transition service for each intent that Location Services sent it; returns the notification texts. */
    private static List<String> notifications() {
        Intent sent;
        // Drains the started-service queue. It checks that each entry targets the transition
        // service and handles it on this thread.
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(GeofenceTransitionsIntentService.class.getName(), sent.getComponent().getClassName());
            // create followed by handleIntent runs the service's work before returning, so its
            // notifications exist when the loop ends.
            Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, sent).create().handleIntent();
        }
        List<String> texts = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Texts accumulate across calls because posted notifications are not cleared here. This is
        // why a later check still sees the earlier text.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void theScreenStartsAFenceRoundTheLastLocationThatAlertsOnLeavingAndLoadsTheImage() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the main screen a location before the menu click, so the screen passes it on as
        // lastLocation.
        sendFix(fix(45.0, -93.0));
        shadowOf(main.get()).clickMenuItem(R.id.action_geofencing);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(45.0, intent.<Location>getParcelableExtra("lastLocation").getLatitude(), 1e-9);

        ActivityController<GeofencingActivity> controller = Robolectric.buildActivity(GeofencingActivity.class, intent).create();
        // Before start and resume the model is not connected, and Start only shows that toast.
        click(controller.get(), "Start");
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
        controller.start().resume().visible();
        idle();
        click(controller.get(), "Start");
        // About 33 m north of the center (0.0003° × 111 km) raises nothing. About 222 m raises the
        // exit notice, so the fence radius lies between the two.
        sendFix(fix(45.0003, -93.0));
        assertTrue(notifications().isEmpty());
        sendFix(fix(45.002, -93.0));
        assertEquals("[You left the geofence]", notifications().toString());

        HttpServer proxy = TestSupport.imageServer();
        // Points the proxy port at the server from TestSupport.imageServer, which the test relies
        // on to serve the picture.
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            click(controller.get(), "Load image");
            final ImageView view = (ImageView) controller.get().findViewById(R.id.imageView);
            waitFor("the image", () -> view.getDrawable() != null);
        } finally {
            // Stops the image server and the main screen even when the wait fails.
            proxy.stop(0);
            main.destroy();
        }
    }

    @Test
    public void theModelStartsAndStopsFencesAndBroadcastsTheResults() throws Exception {
        final List<String> results = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("status"));
            }
        };
        // Collects every status the model broadcasts, in order.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("geofencingUpdate"));
        try {
            GeofencingModel model = new GeofencingModel(RuntimeEnvironment.getApplication());
            // Without a location, the model refuses to start.
            assertFalse(model.startGeofencing());
            model.connectToLocation(fix(45.0, -93.0));
            idle();
            assertTrue(model.startGeofencing());
            idle();
            assertEquals("[geofencingSuccess]", results.toString());
            // A location at the fence center is reported as entering.
            sendFix(fix(45.0, -93.0));
            assertEquals("[You entered the geofence]", notifications().toString());
            // Location turned off: the service is told of the error and shows nothing.
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            idle();
            // The error still arrives as a started service intent. Peeking leaves it queued for
            // notifications() to run, and no new text appears.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            assertEquals("[You entered the geofence]", notifications().toString());
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            model.stopGeofencing();
            idle();
            // Stopping broadcasts a second success.
            assertEquals("[geofencingSuccess, geofencingSuccess]", results.toString());
            assertFalse(model.isGeoFencingOn());
            sendFix(fix(45.01, -93.0));
            // After stopping, a location about 1.1 km away starts no service at all.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            // Started again elsewhere: only the new fence is watched.
            model.connectToLocation(fix(46.0, -93.0));
            model.startGeofencing();
            idle();
            assertTrue(model.isGeoFencingOn());
            // A location at the old center triggers nothing.
            sendFix(fix(45.0, -93.0));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            // Without the location permission, a start ends in a geofencingFailed broadcast.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            model.startGeofencing();
            idle();
            assertEquals("geofencingFailed", results.get(results.size() - 1));
        } finally {
            // Unregistered in finally so the receiver does not outlive the test.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
    }
}
