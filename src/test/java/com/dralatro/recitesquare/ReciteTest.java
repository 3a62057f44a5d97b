/*
 * Drives ReadActivity against the local server. It covers loading a poem and its model readings,
 * why the model reading cannot play, and recording a take whose recognized text comes from
 * server.utterance. It also covers the pass or fail screen that follows. open builds the screen
 * from an MResource holding only an id, so title and content come from the server. recite checks
 * the start toggle, waits 3 seconds of main-looper time until the status shows recording, sleeps
 * real time, then unchecks and settles.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dralatro.recitesquare.Activity.FailureActivity;
import com.dralatro.recitesquare.Activity.PassActivity;
import com.dralatro.recitesquare.Activity.ReadActivity;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Layout.PoemView;
import com.dralatro.recitesquare.Tools.MyFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.Host;
import standin.StandInServer;

/** Reciting a poem: its text and model reading, the take with recognition, the score. */
@RunWith(RobolectricTestRunner.class)
public class ReciteTest {
    /**
     * The recognized text for a take of the whole poem: title, author and content.
     */
    private static final String WHOLE_POEM = "静夜思，李白，床前明月光，疑是地上霜。举头望明月，低头思故乡。";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        Host.signIn();
    }

    private ActivityController<ReadActivity> open(int poemId) {
        MResource resource = new MResource();
        // Only the id is set, so the screen has to load the poem itself.
        resource.setId(poemId);
        Intent intent = new Intent(app, ReadActivity.class).putExtra("resource", resource);
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        Host.settle();
        return controller;
    }

    private static String text(ReadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts a take, lets the child speak for the given time, stops it and waits for the result. */
    private void recite(ReadActivity activity, long millis) throws InterruptedException {
        ToggleButton start = activity.findViewById(R.id.r_btn_start);
        start.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_start_anim).getVisibility());
        // The recording status is expected only after 3 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.record_status_ing), text(activity, R.id.record_status));
        // Real time, not looper time, sets the take's length: a 1500 ms take is about 48 000
        // bytes, enough for the size check in the pass test.
        Thread.sleep(millis);
        start.setChecked(false);
        Host.settle();
    }


    @Test
    public void opensThePoemAndPlaysItsModelReadingInTurn() {
        ReadActivity read = open(1).get();
        PoemView poem = read.findViewById(R.id.txt_poem);
        assertEquals("静夜思", poem.getText().getTitle());
        // The shown limit for a take is 30 seconds.
        assertEquals("/00:30", text(read, R.id.record_text_time));
        assertTrue(read.findViewById(R.id.r_btn_start).isEnabled());
        File tutor = new File(MyFactory.getSdcardPath(read), "tutor");
        // Poem 1's readings are expected as six files, numbered 1 to 6, each longer than 44 bytes.
        for (int n = 1; n <= 6; n++) {
            assertTrue(new File(tutor, "0_1_" + n + ".mp3").length() > 44);
        }

        read.findViewById(R.id.r_tutor).performClick();
        // mSndIndex is private and read by reflection: it is 0 right after the tap and 1 after 600
        // ms, so the readings play one after another.
        assertEquals((short) 0, (short) ReflectionHelpers.getField(poem, "mSndIndex"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals((short) 1, (short) ReflectionHelpers.getField(poem, "mSndIndex"));
    }

    @Test
    public void tutorExplainsWhyItCannotPlay() {
        ReadActivity read = open(7).get();
        // Poem 7 has no model reading, so the tutor button is disabled.
        assertFalse(read.findViewById(R.id.r_tutor).isEnabled());
        // Opened with its content (as from the play screen), a poem without a reading says so.
        MResource known = new MResource();
        known.setId(7);
        known.setTitle("相思");
        known.setAuthor("王维");
        known.setContent("红豆生南国，@春来发几枝。#愿君多采撷，@此物最相思。");
        // Passing true puts the content in the started intent, which the next line builds the
        // screen from.
        ReadActivity.actionStart(read, known, true);
        read = Robolectric.buildActivity(ReadActivity.class, shadowOf(read).getNextStartedActivity()).setup().get();
        assertEquals(View.INVISIBLE, read.findViewById(R.id.r_tutor).getVisibility());
        // performClick works on an invisible view, so the tap still reaches the handler and shows
        // the no-reading toast.
        read.findViewById(R.id.r_tutor).performClick();
        assertEquals(app.getString(R.string.msg_load_tutor_no_reading), ShadowToast.getTextOfLatestToast());

        // Makes one of poem 2's reading requests fail, so the tutor reports a load failure.
        server.failing.add("/res/reading/0_2_3");
        read = open(2).get();
        read.findViewById(R.id.r_tutor).performClick();
        assertEquals(app.getString(R.string.msg_load_tutor_failure), ShadowToast.getTextOfLatestToast());

        Host.offline();
        // Opened offline, the screen shows the no-network toast and keeps start disabled; the
        // tutor then gives its own no-network message.
        read = open(3).get();
        assertEquals(app.getString(R.string.wrap_wrapper_no_net), ShadowToast.getTextOfLatestToast());
        assertFalse(read.findViewById(R.id.r_btn_start).isEnabled());
        read.findViewById(R.id.r_tutor).performClick();
        assertEquals(app.getString(R.string.msg_load_tutor_no_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wholePoemRecitedPassesAndTheTakePlaysBack() throws Exception {
        server.utterance = WHOLE_POEM;
        Host.microphone(millis -> true);
        ReadActivity read = open(1).get();
        recite(read, 1500);
        // Submit is enabled only once a take exists.
        assertTrue(read.findViewById(R.id.r_btn_submit).isEnabled());

        ((ToggleButton) read.findViewById(R.id.r_btn_listen)).setChecked(true);
        assertEquals(app.getString(R.string.record_status_listen), text(read, R.id.record_status));
        // After 3 seconds of looper time the playback has ended and the status shows stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.record_status_stop), text(read, R.id.record_status));

        read.findViewById(R.id.r_btn_submit).performClick();
        Intent pass = shadowOf(read).getNextStartedActivity();
        assertEquals(PassActivity.class.getName(), pass.getComponent().getClassName());
        // All but the two separators: the title, author and content are joined with ASCII commas.
        assertEquals(28 * 100 / 30, pass.getIntExtra("score", 0));
        // The title reaches the pass screen in the form 《title》--author.
        assertEquals("《静夜思》--李白", pass.getStringExtra("title"));
        // 16 kHz, 16-bit: 32 bytes a millisecond, after the 44-byte header.
        assertTrue(new File(pass.getStringExtra("path")).length() > 44 + 32 * 1000);
    }

    @Test
    public void partRecitedFailsAndTryingAgainKeepsThePoem() throws Exception {
        server.utterance = "静夜思，李白，床前明月光，";
        Host.microphone(millis -> true);
        ReadActivity read = open(1).get();
        recite(read, 1000);
        read.findViewById(R.id.r_btn_submit).performClick();
        Intent failure = shadowOf(read).getNextStartedActivity();
        assertEquals(FailureActivity.class.getName(), failure.getComponent().getClassName());
        // A part recited must lead to the failure screen with a score under 70.
        assertTrue(failure.getIntExtra("score", 100) < 70);

        // The failure screen is built from the intent it was started with; retry must reopen
        // reading with the content, not just the id.
        FailureActivity again = Robolectric.buildActivity(FailureActivity.class, failure).setup().get();
        again.findViewById(R.id.result_retry).performClick();
        Intent retry = shadowOf(again).getNextStartedActivity();
        assertTrue(retry.getBooleanExtra("haveContent", false));
        assertEquals("静夜思", ((MResource) retry.getSerializableExtra("resource")).getTitle());
    }

    @Test
    public void stopWorksDuringACallAndStartNeedsTheNetwork() throws Exception {
        Host.microphone(millis -> true);
        ReadActivity read = open(1).get();
        ToggleButton start = read.findViewById(R.id.r_btn_start);
        start.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A ringing call arrives during the take, and stopping must still finish it normally.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        start.setChecked(false);
        Host.settle();
        assertEquals(app.getString(R.string.record_status_stop), text(read, R.id.record_status));
        assertTrue(read.findViewById(R.id.r_btn_submit).isEnabled());

        Host.offline();
        // Offline, start shows net_error2 and unchecks itself, so no take begins.
        start.setChecked(true);
        assertEquals(app.getString(R.string.net_error2), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isChecked());
    }

    @Test
    public void startNeedsRoomForTheTake() {
        // Reports 1000 blocks with 100 free and 100 available, too little room for a take.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
        ReadActivity read = open(1).get();
        ((ToggleButton) read.findViewById(R.id.r_btn_start)).setChecked(true);
        assertEquals(app.getString(R.string.msg_low_on_space), ShadowToast.getTextOfLatestToast());
        // The start animation stays hidden because the take never begins.
        assertEquals(View.GONE, read.findViewById(R.id.read_start_anim).getVisibility());
    }

    @Test
    public void pauseBeforeTheContentArrivesKeepsStartOff() {
        // The content request fails, so the screen never gets the poem.
        server.failing.add("/api/work/content");
        ActivityController<ReadActivity> controller = open(1);
        // The child is told that the poem didn't come.
        assertEquals(app.getString(R.string.net_error2), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming must not enable start before the content has arrived.
        controller.pause().resume();
        assertFalse(controller.get().findViewById(R.id.r_btn_start).isEnabled());
    }
}
