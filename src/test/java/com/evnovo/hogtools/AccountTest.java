/*
 * Robolectric tests of signing in and out against a HogToolsServer started in each setup and
 * seeded with one profile whose id is p1. Each test opens MainActivity and takes the sign-in
 * screen it launched. It types credentials and presses buttons through TestSupport, then waits for
 * the background request. Finally it checks what Synchronize stored, the options menu items, and
 * the latest toast.
 */
package com.evnovo.hogtools;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.evnovo.hogtools.Data.Synchronize;
import com.evnovo.hogtools.service.HogToolsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.evnovo.hogtools.TestSupport.click;
import static com.evnovo.hogtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private HogToolsServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void service() throws Exception {
        server = new HogToolsServer(0);
        // Creates the only profile the tests sign in with. The request is sent with null for the
        // two trailing arguments, where BrosTest passes an email and password.
        TestSupport.http("POST", server.getAddress() + "/1_1/profiles/",
                "{\"recordId\":\"p1\",\"email\":\"rider@example.com\",\"password\":\"pw\",\"name\":\"Rider\"}", null, null);
        // Must come before MainActivity is built, because the tests expect the main screen to
        // start the sign-in screen during setup.
        TestSupport.useService(server.getAddress());
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        main.destroy();
        server.stop();
    }

    /** The sign-in screen that the main screen opened. */
    private AccountSignInActivity signInScreen() {
        // Takes the newest launch the main screen made and builds that activity from the same
        // intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AccountSignInActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountSignInActivity.class, intent).setup().get();
    }

    private static void type(AccountSignInActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        // With only the email filled in, the Sign in button must still be disabled.
        assertFalse(screen.findViewById(R.id.buttonSignIn).isEnabled());
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    private Menu menu() {
        // The PopupMenu supplies a real Menu to inflate into. Both option-menu callbacks run, so
        // the items carry the visibility the activity gives them.
        Menu menu = new PopupMenu(main.get(), null).getMenu();
        main.get().onCreateOptionsMenu(menu);
        main.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void signInShowsLogoutAndBrosLogoutSignsOutAndSkipKeepsTheScreenAway() throws Exception {
        final AccountSignInActivity screen = signInScreen();
        type(screen, "rider@example.com", "pw");
        click(screen, "Sign in");
        // Sign-in completes in the background, and the screen finishing marks its success.
        waitFor("sign-in", screen::isFinishing);
        assertEquals("p1", Synchronize.getProfileId());
        assertTrue(menu().findItem(R.id.action_logout).isVisible());
        assertTrue(menu().findItem(R.id.action_bros).isVisible());
        assertFalse(menu().findItem(R.id.action_login).isVisible());

        shadowOf(main.get()).clickMenuItem(R.id.action_logout);
        // Logging out leaves both stored values as empty strings and opens the sign-in screen
        // again.
        assertEquals("", Synchronize.getUsername());
        assertEquals("", Synchronize.getProfileId());
        AccountSignInActivity again = signInScreen();
        click(again, "Skip");
        assertTrue(again.isFinishing());
        // After Skip, pausing and resuming the main screen must not open sign-in again.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndTheScreenStays() throws Exception {
        AccountSignInActivity screen = signInScreen();
        type(screen, "rider@example.com", "wrong");
        click(screen, "Sign in");
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's 401 reaches the user in the toast, and neither credential is stored.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
        assertFalse(screen.isFinishing());
        assertEquals("", Synchronize.getUsername());
        assertEquals("", Synchronize.getPassword());
    }
}
