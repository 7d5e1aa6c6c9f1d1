/*
 * Robolectric tests of a ride's event list and its photo viewer. Each test saves a completed ride,
 * stores events for it directly through saveEvent, and opens RideEventListActivity or
 * RideEventPhotoViewActivity with the ride's id. The list test checks that rows run newest first,
 * that system and deleted events are left out, and how photo rows look; it also opens the viewer
 * and swipes an event to Deleted. The download test checks that a photo known only by URL is
 * fetched, stored and shown, and that the downloader thread ends with the activity. The viewer
 * test pinches to zoom and renames the photo.
 */
package com.evnovo.hogtools;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideEvent;
import com.evnovo.hogtools.Data.Synchronize;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Set;

import static com.evnovo.hogtools.TestSupport.swipe;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideEventsTest {
    /**
     * Ride saved before each test; every event and intent here refers to its record id.
     */
    private Ride ride;

    @Before
    public void aRide() {
        TestSupport.useService("http://127.0.0.1:1");
        ride = RideListTest.saveRide("", "Sunday", "Completed", 0);
    }

    /**
     * Writes TestSupport's JPEG bytes to a new temp file in the app's cache directory, so events
     * can point at an image on disk.
     */
    private static File photo() throws Exception {
        File photo = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(photo);
        out.write(TestSupport.jpeg());
        out.close();
        return photo;
    }

    /**
     * Stores an event of the saved ride timestamped the given number of minutes after the epoch,
     * for example minute 2 is 120000 ms. Both the last-updated and the last-synchronized-up stamps
     * are 1000 ms, so the event starts with no local change.
     */
    private RideEvent saveEvent(String kind, String name, String status, long minute, String localUrl, String url) {
        RideEvent event = new RideEvent();
        event.setRideId(ride.getRecordId());
        event.setKind(kind);
        event.setName(name);
        event.setStatus(status);
        event.setTimeStamp(new Date(minute * 60000));
        event.setLocalUrl(localUrl);
        event.setUrl(url);
        event.setDateLastUpdated(new Date(1000));
        event.setDateLastSynchronizedUp(new Date(1000));
        Synchronize.saveRideEventToDatabase(event);
        return event;
    }

    /**
     * Finds the photo view inside a laid-out list row; a position with no row laid out throws.
     */
    private static View image(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.rideEventImage);
    }

    @Test
    public void theEventListShowsEventsNewestFirstWithPhotosOpensAPhotoAndSwipesAnEventAway() throws Exception {
        File photo = photo();
        // Minutes 1 to 4 set the order. The list should keep only the photo (minute 2) and the log
        // (minute 1), newest first, leaving out the system event and the one already Deleted.
        RideEvent on = saveEvent("log", "Tracking on", "", 1, null, null);
        RideEvent pic = saveEvent("photo", "Pic", "statusPhotoNew", 2, photo.getPath(), null);
        saveEvent("system", "Resumed tracking", "", 3, null, null);
        saveEvent("log", "Swiped before", "Deleted", 4, null, null);

        RideEventListActivity activity = Robolectric.buildActivity(RideEventListActivity.class,
                new Intent().putExtra("rideId", ride.getRecordId())).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // Rows load asynchronously, so the test waits until the two expected rows are laid out.
        waitFor("the events", () -> list.getChildCount() == 2);
        assertEquals("Sunday", activity.getTitle());
        // Row 0 is the photo, with its name hidden and its image shown; row 1 is the log, with its
        // name shown and no image.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rideEventName).getVisibility());
        assertEquals(View.VISIBLE, image(list, 0).getVisibility());
        assertEquals("Tracking on", ((TextView) list.getChildAt(1).findViewById(R.id.rideEventName)).getText().toString());
        assertEquals(View.GONE, image(list, 1).getVisibility());

        // Clicking the photo row should open the viewer, passing the file path and the event's
        // record id as extras.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideEventPhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo.getPath(), viewer.getStringExtra("localUrl"));
        assertEquals(pic.getRecordId(), viewer.getStringExtra("rideEventId"));

        // Swiping the log row marks its record Deleted rather than removing it, and the row leaves
        // the list.
        swipe(list, 1);
        waitFor("the swiped event to go", () -> list.getChildCount() == 1);
        assertEquals("Deleted", Synchronize.getRideEventFromDatabase(on.getRecordId()).getStatus());
    }

    @Test
    public void aPhotoKnownOnlyByItsUrlIsDownloadedAndShown() throws Exception {
        HttpServer server = TestSupport.imageServer();
        try {
            // The newer photo's URL points at the local image server. The older one points at
            // loopback port 1, and the test expects that download to fail and be logged.
            RideEvent pic = saveEvent("photo", "Pic", "", 1, null, "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.jpg");
            saveEvent("photo", "Pic", "", 0, null, "http://127.0.0.1:1/gone.jpg");
            // Snapshot of the threads alive before the activity starts, so the later wait covers
            // only a downloader thread this activity created.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            ActivityController<RideEventListActivity> controller = Robolectric.buildActivity(RideEventListActivity.class,
                    new Intent().putExtra("rideId", ride.getRecordId())).setup();
            final ListView list = (ListView) controller.get().findViewById(R.id.listView);
            // A successful download fills in the event's localUrl, and the image view carries that
            // path as its tag.
            waitFor("the downloaded photo", () -> list.getChildCount() == 2 && image(list, 0).getVisibility() == View.VISIBLE);
            String localUrl = Synchronize.getRideEventFromDatabase(pic.getRecordId()).getLocalUrl();
            assertTrue(new File(localUrl).length() > 0);
            assertEquals(localUrl, image(list, 0).getTag());
            // The failed download shows up only as a log entry under the imageDownloader tag; both
            // rows stay in the list.
            waitFor("the failed download's log", () -> !ShadowLog.getLogsForTag("imageDownloader").isEmpty());

            // Destroying the activity must end the new imageDownloaderThread.
            controller.destroy();
            waitFor("the download thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("imageDownloaderThread") && !before.contains(t)));
        } finally {
            server.stop(0);
        }
    }

    /** Two fingers moving apart from the middle of the view. */
    private static void pinchOut(View view) {
        // The whole gesture shares one down time, and event times advance 20 ms per step.
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        // Six steps move the fingers from x 300 and 400 to x 50 and 650, widening the gap from 100
        // to 600 pixels at y 100.
        for (int step = 0; step <= 5; step++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 300 - 50 * step;
            coords[1].x = 400 + 50 * step;
            coords[0].y = coords[1].y = 100;
            // Step 0 adds the second finger with POINTER_DOWN, its pointer index 1 shifted into
            // the action bits; later steps are MOVE events for both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // ACTION_DOWN carries a pointer count of 1, so only the first finger touches down
                // before the second joins.
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void thePhotoViewerZoomsAndRenamesTheEvent() throws Exception {
        File photo = photo();
        RideEvent pic = saveEvent("photo", "Pic", "statusPhotoNew", 2, photo.getPath(), null);
        RideEventPhotoViewActivity viewer = Robolectric.buildActivity(RideEventPhotoViewActivity.class, new Intent()
                .putExtra("localUrl", photo.getPath()).putExtra("rideEventId", pic.getRecordId()).putExtra("photoName", "Pic"))
                .setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
        // The viewer loaded the image from the localUrl extra.
        assertTrue(image.getDrawable() != null);
        pinchOut(image);
        float[] matrix = new float[9];
        image.getImageMatrix().getValues(matrix);
        // A horizontal scale above 1 in the image matrix shows that the pinch zoomed in.
        assertTrue(matrix[Matrix.MSCALE_X] > 1);

        ((EditText) viewer.findViewById(R.id.photoName)).setText("Summit");
        // Saving should store the new name, keep the file path, and stamp dateLastUpdated after
        // the last sync so the change is pushed later; the viewer then finishes.
        TestSupport.click(viewer, "Save");
        RideEvent saved = Synchronize.getRideEventFromDatabase(pic.getRecordId());
        assertEquals("Summit", saved.getName());
        assertEquals(photo.getPath(), saved.getLocalUrl());
        assertTrue(saved.getDateLastUpdated().after(saved.getDateLastSynchronizedUp()));
        assertTrue(viewer.isFinishing());
    }
}
