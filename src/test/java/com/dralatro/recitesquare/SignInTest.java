/*
 * Drives MainActivity under Robolectric against the server from Host.prepare and checks the
 * sign-in traffic that server logs. The tests cover one token request that later launches reuse
 * without a refresh, a refresh once the access token has lapsed, the prompt shown when no child is
 * set, and the error dialog whose retry repeats the request or, offline, withholds it. Each test
 * picks the signed-in child through the static PersonalCentreProvider.child before launching.
 * Host.settle then lets replies arrive, so counts and dialogs are read afterwards.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dralatro.recitesquare.module.controller.activity.MainActivity;
import com.dralatro.recitesquare.util.Personal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.PersonalCentreProvider;
import standin.StandInServer;
import standin.State;

/**
 * Sign-in on resume. The app keeps its token for the life of its process, so each test signs in
 * as a child of its own, which forces a new token request.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * New for each test from setUp; its log and count(...) list requests as method plus path, and
     * the assertions match them by leading text.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
    }

    /**
     * Looks the uid up among the seeded users and makes that user the signed-in child; get()
     * throws if no seeded user has the uid.
     */
    private State.User child(int uid) {
        State.User user = server.state.users.stream().filter(u -> u.uid == uid).findFirst().get();
        PersonalCentreProvider.child = user;
        return user;
    }

    /**
     * setup() takes the activity through create, start and resume; the settle that follows lets
     * the resume-time sign-in and the first loads finish before the caller asserts.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void signsInWithSignedRequestAndReusesTheCachedToken() {
        child(1002);
        launch();
        // One token request, and the later resource request carries the child's uid as its first
        // query parameter.
        assertEquals(1, server.count("POST /passport/oauth2/token"));
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("GET /api/resources/rand?uid=1002&")));
        assertFalse(Personal.INSTANCE.getAccessToken().isEmpty());

        // A second activity in the same process finds the token already held in Personal.INSTANCE,
        // so neither endpoint is called again.
        launch();
        assertEquals(1, server.count("POST /passport/oauth2/token"));
        assertEquals(0, server.count("GET /passport/oauth2/refresh"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedWithTheRefreshToken() throws Exception {
        child(1003);
        // A one-second lifetime lets the token lapse during the 1.1 s sleep; the lifetime returns
        // to an hour before the resume so the refreshed token stays valid.
        server.accessSeconds = 1;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        String first = Personal.INSTANCE.getAccessToken();
        Thread.sleep(1100);
        server.accessSeconds = 3600;
        // Pausing and resuming the same activity runs the sign-in again, which must find the stale
        // token and call refresh rather than request a second token.
        controller.pause().resume();
        Host.settle();
        assertEquals(1, server.count("POST /passport/oauth2/token"));
        assertEquals(1, server.count("GET /passport/oauth2/refresh"));
        assertFalse(first.equals(Personal.INSTANCE.getAccessToken()));
    }

    @Test
    public void nobodySignedInAsksToSignInToThePersonalCentre() {
        // With no child, the activity shows a dialog and requests no token.
        PersonalCentreProvider.child = null;
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The login button starts an activity in the personal-settings package and closes this
        // dialog.
        dialog.findViewById(R.id.btn_login).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dralatro.personalsetting", next.getPackage());
        assertFalse(dialog.isShowing());

        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        assertTrue(activity.isFinishing());
        // Neither launch asked for a token.
        assertEquals(0, server.count("POST /passport/oauth2/token"));
    }

    @Test
    public void refusedTokenShowsLoginDialogWhoseRetryRepeatsTheRequest() {
        // A child the server does not know, so its token request is refused.
        State.User stranger = new State.User();
        stranger.uid = 1009;
        stranger.userauth = "not-known";
        stranger.birth = new int[]{2017, 1, 1};
        PersonalCentreProvider.child = stranger;
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.login_error), ((TextView) dialog.findViewById(R.id.tv_login)).getText());

        // Retry sends the token request again and closes this dialog; the request is refused
        // again, which leaves a newer dialog to click below.
        dialog.findViewById(R.id.btn_retry).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        assertEquals(2, server.count("POST /passport/oauth2/token"));

        // Offline, retry sends nothing, so the count stays at 2, and the newest dialog shows the
        // network error text.
        Host.offline();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_retry).performClick();
        Host.settle();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.net_error2), ((TextView) offline.findViewById(R.id.tv_login)).getText());
        assertEquals(2, server.count("POST /passport/oauth2/token"));
    }
}
