package com.evnovo.hogtools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.evnovo.hogtools.Data.Synchronize;
import com.evnovo.hogtools.service.HogToolsServer;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: location fixes, waiting for the main looper, a toast with a view. */
public class TestSupport {
    /** A toast with its message view, as a device with the app's target SDK gives it. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }
    }

    private static long fixTime = System.currentTimeMillis();

    /** A GPS fix, 10 s after the one before. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(100);
        location.setTime(fixTime += 10000);
        location.setElapsedRealtimeNanos(fixTime * 1000000);
        return location;
    }

    /** Sends a fix from the GPS provider and waits until it has been handled. */
    public static void sendFix(Location location) throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Runs what is posted to every looper (the main one, the location pipeline's), until all are idle. */
    public static void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Points the app at a HogTools service: the replacement, or a closed local port for none. */
    public static void useService(String address) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serviceAddress", address).commit();
    }

    /** Clicks the button with that text, as a user taps it. */
    public static void click(Activity activity, String text) throws Exception {
        click(activity.getWindow().getDecorView(), text);
        idle();
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            assertTrue(text + " is enabled", view.isEnabled());
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        if (view == view.getRootView()) {
            fail("No button " + text);
        }
        return false;
    }

    /** A small JPEG image. */
    public static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A server on this machine that answers every request with an image. */
    public static HttpServer imageServer() throws IOException {
        final byte[] image = jpeg();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The first view of that type in the tree. */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A sideways swipe across the list's row at that position. */
    public static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float from = 5;
        float to = list.getWidth() - 5;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A request to the service replacement; returns the answer's body, or fails on an error status. */
    public static String http(String method, String url, String body, String email, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (email != null) {
            String credentials = email + ":" + password;
            connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        assertEquals(method + " " + url, 200, connection.getResponseCode());
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** A profile on the service replacement, signed in to the app; returns its id. */
    public static String signIn(HogToolsServer server, String email, String name) throws IOException {
        http("POST", server.getAddress() + "/1_1/profiles/",
                "{\"email\":\"" + email + "\",\"password\":\"pw\",\"name\":\"" + name + "\"}", null, null);
        useService(server.getAddress());
        String profile = http("GET", server.getAddress() + "/1_1/profiles/" + email, null, email, "pw");
        String profileId = new JsonParser().parse(profile).getAsJsonObject().get("recordId").getAsString();
        Synchronize.setUsername(email);
        Synchronize.setPassword("pw");
        Synchronize.setProfileId(profileId);
        return profileId;
    }

    /** The app's callback, keeping what it was told. */
    public static class Result implements Callback<Object> {
        public boolean succeeded = false;
        public Object error = null;

        public void success(Object response) {
            succeeded = true;
        }

        public void failure(Object error) {
            this.error = error;
        }

        public Result await() throws Exception {
            waitFor("the callback", () -> succeeded || error != null);
            return this;
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
