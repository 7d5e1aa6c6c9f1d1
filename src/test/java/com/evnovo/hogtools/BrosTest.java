/*
 * Robolectric tests of connections between profiles, shown as bros, against a HogToolsServer
 * seeded with four profiles whose ids are the lower-cased names. Helpers switch the user by
 * writing credentials straight into Synchronize and send invites through BroInviteActivity. They
 * open BroListActivity and wait until its rows read exactly as expected. The tests follow an
 * invite through accept, decline and swipe-delete. They also check that accept and delete from the
 * wrong profile come back with 403.
 */
package com.evnovo.hogtools;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovo.hogtools.Data.Synchronize;
import com.evnovo.hogtools.service.HogToolsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.evnovo.hogtools.TestSupport.click;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrosTest {
    private HogToolsServer server;

    @Before
    public void profiles() throws Exception {
        server = new HogToolsServer(0);
        for (String name : new String[]{"Alice", "Bob", "Carl", "Dan"}) {
            // The id also forms each profile's email, which the helpers rebuild from the id alone.
            String id = name.toLowerCase();
            TestSupport.http("POST", server.getAddress() + "/1_1/profiles/", "{\"recordId\":\"" + id + "\",\"email\":\"" + id
                    + "@example.com\",\"password\":\"pw\",\"name\":\"" + name + "\"}", null, null);
        }
        TestSupport.useService(server.getAddress());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sets the credentials Synchronize sends, with no sign-in screen or request involved.
     */
    private static void signedInAs(String id) {
        Synchronize.setUsername(id + "@example.com");
        Synchronize.setPassword("pw");
        Synchronize.setProfileId(id);
    }

    private static void invite(String from, String to) throws Exception {
        signedInAs(from);
        final BroInviteActivity screen = Robolectric.setupActivity(BroInviteActivity.class);
        // Invite stays disabled until an email is entered.
        assertFalse(screen.findViewById(R.id.buttonInvite).isEnabled());
        ((EditText) screen.findViewById(R.id.email)).setText(to + "@example.com");
        click(screen, "Invite");
        waitFor("the invite", screen::isFinishing);
    }

    private BroListActivity bros(String id, final String... expected) throws Exception {
        signedInAs(id);
        BroListActivity screen = Robolectric.setupActivity(BroListActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        // Polls until the visible rows, in order, equal the expected labels. Each label is the
        // connection status, a dash, and the other profile's name.
        waitFor(id + "'s bros " + String.join(", ", expected), () -> labels(list).equals(java.util.Arrays.asList(expected)));
        return screen;
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        // Only rows the list has laid out as child views are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.connectionDescription)).getText().toString());
        }
        return labels;
    }

    private static Intent tap(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Clicks the row as a user would. The result is null when the click started no activity.
        list.performItemClick(list.getChildAt(position), position, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void respond(BroListActivity bros, String button) throws Exception {
        // Answers the first row, which the preceding wait proved is the only one, an invite from
        // alice. The response screen must show alice's email.
        Intent intent = tap(bros, 0);
        assertEquals(BroInviteRespondActivity.class.getName(), intent.getComponent().getClassName());
        BroInviteRespondActivity screen = Robolectric.buildActivity(BroInviteRespondActivity.class, intent).setup().get();
        assertEquals("alice@example.com", ((TextView) screen.findViewById(R.id.email)).getText().toString());
        click(screen, button);
        waitFor(button, screen::isFinishing);
    }

    @Test
    public void anInviteIsAcceptedAndBothSeeEachOtherAndTheBrosRidesOpen() throws Exception {
        invite("alice", "bob");
        bros("alice", "Invite - Bob");
        respond(bros("bob", "Invite - Alice"), "Accept");
        bros("bob", "Active - Alice");

        // Adds a completed ride owned by bob straight to the server with bob's credentials. Alice
        // can therefore only see it by pulling it from there.
        TestSupport.http("POST", server.getAddress() + "/1_1/rides/", "[{\"recordId\":\"r9\",\"profileId\":\"bob\",\"name\":\"Bob's trip\","
                + "\"kind\":\"Ride\",\"status\":\"Completed\",\"startDate\":\"2026-12-01T10:00:00.000+0000\"}]", "bob@example.com", "pw");

        Intent rides = tap(bros("alice", "Active - Bob"), 0);
        // Tapping an active bro opens the ride list for that bro's profile id.
        assertEquals("bob", rides.getStringExtra("profileId"));
        RideListActivity list = Robolectric.buildActivity(RideListActivity.class, rides).setup().get();
        final ListView ridesList = (ListView) list.findViewById(R.id.listView);
        waitFor("Bob's pulled ride", () -> ridesList.getChildCount() == 1);
        assertEquals("Bob's trip", ((TextView) ridesList.getChildAt(0).findViewById(R.id.rideName)).getText().toString());
    }

    @Test
    public void aDeclinedInviteLeavesTheListAndASwipeDeletesTheSwipedBro() throws Exception {
        invite("alice", "dan");
        respond(bros("dan", "Invite - Alice"), "Decline");
        invite("alice", "bob");
        invite("alice", "carl");
        respond(bros("bob", "Invite - Alice"), "Accept");
        respond(bros("carl", "Invite - Alice"), "Accept");
        BroListActivity alices = bros("alice", "Active - Bob", "Active - Carl");

        // Swipes the second row, carl's, so only bob's row must remain.
        TestSupport.swipe((ListView) alices.findViewById(R.id.listView), 1);
        bros("alice", "Active - Bob");
        // Reads carl's side from the server. The connection from alice is still listed, now with
        // status Deleted.
        String connections = TestSupport.http("GET", server.getAddress() + "/1_1/profiles/carl/connections", null, "carl@example.com", "pw");
        assertTrue(connections.contains("\"fromProfileId\":\"alice\",\"kind\":\"Profile\",\"status\":\"Deleted\""));
    }

    @Test
    public void onlyTheInviteeAcceptsAndOnlyTheOwnerDeletes() throws Exception {
        invite("alice", "eve");     // no profile has that email
        // With no matching profile, the label falls back to the invited email, and tapping the row
        // opens nothing.
        BroListActivity unknown = bros("alice", "Invite - eve@example.com");
        assertEquals(null, tap(unknown, 0));
        TestSupport.swipe((ListView) unknown.findViewById(R.id.listView), 0);

        invite("alice", "bob");
        BroListActivity alices = bros("alice", "Invite - Bob");
        ListView list = (ListView) alices.findViewById(R.id.listView);
        // Each row's tag holds its connection id, which is used next to call the service directly.
        String connectionId = list.getChildAt(0).getTag().toString();
        // The inviter's own pending invite opens no response screen.
        assertEquals(null, tap(alices, 0));

        TestSupport.Result accept = new TestSupport.Result();
        // Still signed in as alice, who sent the invite, so accepting is refused.
        Synchronize.postAcceptConnectionInvite(connectionId, accept);
        assertTrue(accept.await().error.toString().contains("403"));
        signedInAs("bob");
        TestSupport.Result delete = new TestSupport.Result();
        // Bob, the invitee, may not delete the connection. Afterwards he still sees the invite.
        Synchronize.postDeleteConnection(connectionId, delete);
        assertTrue(delete.await().error.toString().contains("403"));
        bros("bob", "Invite - Alice");
    }
}
