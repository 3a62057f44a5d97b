/*
 * Exercises the play screen opened from a poem's ranking against the local server: playback and
 * listen counting, broken downloads, likes and follows, ratings, reciting, and the host app's
 * location. openFromRanking dispatches the poetry action through IDManager and builds the poem
 * screen from the intent that started. It lays out that screen's ranking list and clicks the row
 * whose name matches, then builds PlayActivityPlus from the intent the poem screen started. The
 * test registers on the default EventBus in setUp and unregisters in tearDown, keeping the last
 * FocusEvent for assertions.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dralatro.recitesquare.Activity.PlayActivityPlus;
import com.dralatro.recitesquare.Activity.ReadActivity;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.SoundFileCache;
import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.module.controller.activity.PoetryActivity;
import com.dralatro.recitesquare.util.Preference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Host;
import standin.StandInServer;

/** Listening to a work opened from a poem's ranking. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private StandInServer server;
    private Application app;
    private EventBusUtil.FocusEvent focus;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        Host.signIn();
        // EventBus refuses to register an object without @Subscribe methods; onFocus is this
        // class's only one.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from receiving events posted in later tests.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onFocus(EventBusUtil.FocusEvent event) {
        // Keeps only the latest event; it stays null until one is posted, so a missing event shows
        // up as a NullPointerException in the test.
        focus = event;
    }

    /** Opens the poem's page and taps the ranking's row of the given work's author. */
    private ActivityController<PlayActivityPlus> openFromRanking(int poemId, String realname) {
        Bundle bundle = new Bundle();
        // The poem id is passed as a String under ARG_POETRY_ID.
        bundle.putString("ARG_POETRY_ID", String.valueOf(poemId));
        IDManager.INSTANCE.dispatch(app, "ACTION_POETRY", bundle);
        PoetryActivity poem = Robolectric.buildActivity(PoetryActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        Host.settle();
        RecyclerView ranking = poem.findViewById(R.id.rcv_rank);
        // RecyclerView creates rows only after measure and layout, and
        // findViewHolderForAdapterPosition returns null for rows that were not laid out; the
        // 2000-pixel height gives the rows room.
        ranking.measure(0, 0);
        ranking.layout(0, 0, 1280, 2000);
        for (int i = 0; i < ranking.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = ranking.findViewHolderForAdapterPosition(i);
            if (((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString().equals(realname)) {
                row.itemView.performClick();
                ActivityController<PlayActivityPlus> play = Robolectric.buildActivity(PlayActivityPlus.class,
                        shadowOf(poem).getNextStartedActivity()).setup();
                Host.settle();
                return play;
            }
        }
        // Reached when no row shows the given name.
        throw new AssertionError("no work of " + realname);
    }

    private static String text(PlayActivityPlus play, int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheWorkAndCountsOneListenAfterFiveSeconds() {
        PlayActivityPlus play = openFromRanking(1, "小红").get();
        assertEquals("小红", text(play, R.id.user_name));
        assertEquals("北京市-北京市", text(play, R.id.user_location));
        assertEquals("2", text(play, R.id.fans_num));
        // The downloaded audio must be in the cache, and the single GET below shows it was fetched
        // only once.
        assertTrue(new File(new SoundFileCache(play, 2).getPath(play, 1)).length() > 44);
        ToggleButton button = play.findViewById(R.id.btn_play);
        assertTrue(button.isChecked());
        assertEquals(1, server.count("GET /res/works/1.mp3"));

        int listens = server.state.works.get(0).listen;
        // Advancing the main looper by 5 seconds must add exactly one listen on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertEquals(listens + 1, server.state.works.get(0).listen);

        button.setChecked(false);
        assertFalse(button.isChecked());
    }

    @Test
    public void aDownloadThatBreaksOffIsNeitherPlayedNorKept() {
        // The server ends this file's response early: the play button stays disabled and no cached
        // file is left behind.
        server.cutShort.add("/res/works/1.mp3");
        PlayActivityPlus play = openFromRanking(1, "小红").get();
        assertFalse(play.findViewById(R.id.btn_play).isEnabled());
        assertFalse(new File(new SoundFileCache(play, 2).getPath(play, 1)).exists());
    }

    @Test
    public void likesFollowsAndGivesBackTheLikeState() {
        // Starts unfollowed so that the tap on play_focus below must add the follow.
        server.state.following.remove("1001:1002");
        ActivityController<PlayActivityPlus> controller = openFromRanking(1, "小红");
        PlayActivityPlus play = controller.get();
        ToggleButton praise = play.findViewById(R.id.play_praise);
        // The seeded like makes praise start checked; the tap removes the like on the server.
        assertTrue(praise.isChecked());
        praise.performClick();
        Host.settle();
        assertFalse(server.state.liked.contains("1001:1"));

        play.findViewById(R.id.play_focus).performClick();
        Host.settle();
        assertEquals("2", text(play, R.id.fans_num));
        assertTrue(server.state.following.contains("1001:1002"));

        play.onBackPressed();
        // Going back must return result code 1 with liked false, after the unlike above.
        assertEquals(1, shadowOf(play).getResultCode());
        assertFalse(shadowOf(play).getResultIntent().getBooleanExtra("liked", true));
        // Destroying the screen must post a FocusEvent carrying the follow and a fan count of 2.
        controller.destroy();
        assertTrue(focus.isFocus());
        assertEquals(2, focus.getFans());
    }

    @Test
    public void ratesTheWorkAndShowsTheTotals() {
        PlayActivityPlus play = openFromRanking(1, "小刚").get();
        assertEquals("还没有人评价", text(play, R.id.access_stat));
        play.findViewById(R.id.access_rate).performClick();
        Host.settle();
        ((RatingBar) play.findViewById(R.id.access_stars)).setRating(4);
        // Submits 4 stars; the own-rating text updates without a reload.
        play.findViewById(R.id.access_submit).performClick();
        Host.settle();
        assertEquals("我的评价：4星", text(play, R.id.access_mine));
        // Refreshing the totals shows one rater with an average of 4.0.
        play.findViewById(R.id.access_total).performClick();
        Host.settle();
        assertEquals("1人评价，平均4.0星", text(play, R.id.access_stat));
    }

    @Test
    public void ownWorkShowsOnlyTheTotalsAndReciteKeepsThePoem() {
        PlayActivityPlus play = openFromRanking(1, "小明").get();
        // On the signed-in user's own work the rate button is hidden.
        assertEquals(android.view.View.GONE, play.findViewById(R.id.access_rate).getVisibility());

        play.findViewById(R.id.play_recite).performClick();
        // A tap is taken once the screen has drawn since the last one.
        shadowOf(Looper.getMainLooper()).idle();
        Intent read = shadowOf(play).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertTrue(read.getBooleanExtra("haveContent", false));
        // Recite passes the poem with haveContent set, carrying the resource so its title is
        // known.
        assertEquals("静夜思", ((MResource) read.getSerializableExtra("resource")).getTitle());

        play.findViewById(R.id.user_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The avatar opens a URI that carries the author's uid as the ARG_UID query parameter.
        assertEquals("1001", shadowOf(play).getNextStartedActivity().getData().getQueryParameter("ARG_UID"));

        Host.offline();
        // Offline, recite starts nothing and shows the no-network toast.
        play.findViewById(R.id.play_recite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wrap_wrapper_no_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyProvinceShowsNoLocationAndTheHostAppsLocationIsKept() {
        server.state.users.get(1).province = "";
        PlayActivityPlus play = openFromRanking(1, "小红").get();
        // With an empty province the location text is empty.
        assertEquals("", text(play, R.id.user_location));

        // The host app's login broadcast carries province, city and latitude; the screen stores
        // them in the location preference as JSON.
        play.sendBroadcast(new Intent("com.dralatro.smartlearning.ACTION_LOGIN").putExtra("provinceStr", "广东省")
                .putExtra("cityStr", "深圳市").putExtra("Latitude", 22.5));
        Host.settle();
        String location = Preference.Companion.location(app).getValue();
        // The stored value is the assertion message, so a failure prints it.
        assertTrue(location, location.contains("\"province\":\"广东省\"") && location.contains("22.5"));
    }
}
