/*
 * Robolectric tests of the ride list for one profile, run against loopback port 1 with the
 * signed-in profile set to "me". saveRide, which the other test classes also use, stores a ride
 * directly in the database. Each test opens RideListActivity for a profile and waits for its rows.
 * The first test checks newest-first order, a bold name for the ride still tracking, opening a
 * ride's details, and swiping an own ride to Deleted. The second test checks that swiping a ride
 * of another profile changes nothing.
 */
package com.evnovo.hogtools;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.Synchronize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.evnovo.hogtools.TestSupport.idle;
import static com.evnovo.hogtools.TestSupport.swipe;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideListTest {
    @Before
    public void offline() {
        TestSupport.useService("http://127.0.0.1:1");
        // Sets the signed-in profile: rides of "me" can be swiped away, while a ride of "bro"
        // cannot.
        Synchronize.setProfileId("me");
    }

    /**
     * dateStarted is now minus startedMillisAgo, which sets the list order. Both sync stamps are
     * 1000 ms, so the ride starts with no unsynced change.
     */
    static Ride saveRide(String profileId, String name, String status, long startedMillisAgo) {
        Ride ride = new Ride();
        ride.setProfileId(profileId);
        ride.setName(name);
        ride.setStatus(status);
        ride.setKind("Ride");
        ride.setDeviceId("DEVICEID");
        ride.setDateStarted(new Date(System.currentTimeMillis() - startedMillisAgo));
        ride.setDateLastUpdated(new Date(1000));
        ride.setDateLastSynchronizedUp(new Date(1000));
        Synchronize.saveRideToDatabase(ride);
        return ride;
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.rideName)).getText().toString();
    }

    /**
     * A null typeface counts as not bold.
     */
    private static boolean bold(ListView list, int position) {
        TextView name = (TextView) list.getChildAt(position).findViewById(R.id.rideName);
        return name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void theListShowsTheProfilesRidesNewestFirstAndOpensOneAndSwipesAnOwnRideAway() throws Exception {
        // Old started two hours ago (7200000 ms) and Now one minute ago. Other belongs to another
        // profile and Gone is already Deleted, so neither should be listed.
        saveRide("me", "Old", "Completed", 7200000);
        Ride current = saveRide("me", "Now", "Tracking", 60000);
        saveRide("someone", "Other", "Completed", 0);
        saveRide("me", "Gone", "Deleted", 0);
        final RideListActivity activity = Robolectric.buildActivity(RideListActivity.class,
                new Intent().putExtra("profileId", "me")).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor("the rides", () -> list.getChildCount() == 2);

        assertEquals("Now", name(list, 0));
        assertEquals("Old", name(list, 1));
        // Only the ride still tracking, Now, has a bold name.
        assertTrue(bold(list, 0));
        assertTrue(!bold(list, 1));

        // Clicking a row opens the detail screen with the ride's record id as the rideId extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(current.getRecordId(), detail.getStringExtra("rideId"));

        // Swiping marks the ride Deleted in the database and removes its row, which leaves Old at
        // the top.
        swipe(list, 0);
        waitFor("the swiped ride to go", () -> list.getChildCount() == 1);
        assertEquals("Deleted", Synchronize.getRideFromDatabase(current.getRecordId()).getStatus());
        assertEquals("Old", name(list, 0));

        // The store writes no second row with a taken _id, and gives no URI for one.
        ContentValues values = new ContentValues();
        values.put("_id", current.getRecordId());
        assertNull(activity.getContentResolver().insert(Ride.getUri(), values));
    }

    @Test
    public void aBrosRideCannotBeSwipedAway() throws Exception {
        Ride bros = saveRide("bro", "Bro's ride", "Completed", 0);
        RideListActivity activity = Robolectric.buildActivity(RideListActivity.class,
                new Intent().putExtra("profileId", "bro")).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor("the ride", () -> list.getChildCount() == 1);

        swipe(list, 0);
        // Lets pending work run before checking, so a delayed status change or row removal would
        // show up here.
        idle();
        assertEquals("Completed", Synchronize.getRideFromDatabase(bros.getRecordId()).getStatus());
        assertEquals(1, list.getChildCount());
    }
}
