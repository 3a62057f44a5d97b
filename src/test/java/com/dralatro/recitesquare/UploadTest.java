/*
 * Tests the upload flow against the server that Host.prepare resets before each test. setUp signs
 * in, creates a bare Activity as the caller and writes a silent WAV take into the app's files
 * folder. Each test starts PassActivity or UploadActivity through its actionStart, takes the
 * started Intent from the caller's shadow with next, and builds the screen from that Intent.
 * Host.settle then lets the background upload reach the server before the test checks
 * server.state, server.log or server.count.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dralatro.recitesquare.Activity.PassActivity;
import com.dralatro.recitesquare.Activity.UploadActivity;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.Music;
import com.dralatro.recitesquare.Tools.MyFactory;
import com.dralatro.recitesquare.module.controller.activity.PoetryActivity;
import com.dralatro.vad.util.WavUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import standin.Host;
import standin.StandInServer;
import standin.State;

/** Uploading a passing take, over background music or not. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The same server for every test. The tests read the works it appends and the audio it stores
     * under each work_id.
     */
    private StandInServer server;
    private Application app;
    /** The screen the tests start from, as the app's own screens start these. */
    private Activity caller;
    /**
     * The take under test: a valid header over an all-zero body, so any sound found in an upload
     * came from mixing.
     */
    private File take;

    @Before
    public void setUp() throws Exception {
        // prepare must run before signIn, because it installs the signed-in child and grants the
        // permissions that MainActivity needs when signIn launches it.
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        Host.signIn();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // One second of silence, as the recorder writes it.
        take = new File(app.getFilesDir(), "record.wav");
        try (FileOutputStream out = new FileOutputStream(take)) {
            // The 32000 zero bytes make one second at 16000 Hz, mono, 16-bit: 16000 × 2 × 1.
            out.write(WavUtil.generateWavFileHeader(32000, 16000, 1, 16));
            out.write(new byte[32000]);
        }
    }

    /**
     * Id 1 must name a poem the server knows, or it refuses the upload. The same id comes back as
     * ARG_POETRY_ID "1" in the tests below.
     */
    private static MResource poem() {
        MResource resource = new MResource();
        resource.setId(1);
        resource.setTitle("静夜思");
        return resource;
    }

    /** Opens the upload screen for the take and waits for its outcome. */
    private UploadActivity upload(String path, Music music) {
        // actionStart only records the Intent on the caller's shadow. next then takes that Intent
        // so buildActivity can create the screen from its extras.
        UploadActivity.actionStart(caller, poem(), path, music, 1.0f, 0.3f);
        Intent intent = next(caller);
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // Returns once the main looper is idle and no request has been in flight for 300 ms, or
        // after 15 s.
        Host.settle();
        return activity;
    }

    private byte[] uploadedAudio() {
        // The server appends each new work, so the last entry is the newest upload. Its bytes are
        // stored under its work_id.
        State.Work work = server.state.works.get(server.state.works.size() - 1);
        return server.state.audio.get(work.work_id);
    }

    private static ToggleButton track(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null until the list has been laid out, so callers
        // measure and lay out the list first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.a_m_btn);
    }

    private static Intent next(Activity activity) {
        // Each call consumes the Intent it returns. A second call gives the next started activity,
        // or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void passPicksOneTrackAndCarriesTheScore() {
        PassActivity.actionStart(caller, take.getPath(), "《静夜思》--李白", poem(), 90, 1, null, 2);
        PassActivity pass = Robolectric.buildActivity(PassActivity.class, next(caller)).setup().get();
        RecyclerView list = pass.findViewById(R.id.pass_music);
        // Lays the list out so that view holders exist. Before any click, the first track is
        // checked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 600);
        assertTrue(track(list, 0).isChecked());
        track(list, 1).performClick();
        // Lays the list out again after the click so the holders show the rebinding: only one
        // track may be checked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 600);
        assertFalse(track(list, 0).isChecked());
        assertTrue(track(list, 1).isChecked());

        pass.findViewById(R.id.pass_upload).performClick();
        Intent upload = next(pass);
        Music music = (Music) upload.getSerializableExtra("music");
        // The score 90 and the lost word count 2 passed to actionStart travel inside the Music
        // extra to the upload screen.
        assertEquals(R.raw.bgm_1, music.getM_id());
        assertEquals(90, music.getScore());
        assertEquals(2, music.getLostWord());
        assertEquals(take.getPath(), upload.getStringExtra("path"));
    }

    @Test
    public void uploadsOverMusicAndTheWorkJoinsThePoemsRankings() {
        // A baseline count, because the server can already hold works before this test uploads.
        int works = server.state.works.size();
        UploadActivity activity = upload(take.getPath(), new Music(1, R.raw.bgm_1, "C", 90, 0));
        assertEquals(works + 1, server.state.works.size());
        // The chosen raw track is written as a WAV under Bgm on the app's storage path before it
        // is mixed.
        assertTrue(new File(MyFactory.getSdcardPath(app), "Bgm/bgm_1.wav").exists());
        byte[] mixed = uploadedAudio();
        // As long as the take; the silence now carries the music.
        assertEquals(take.length(), mixed.length);
        // Counts the nonzero bytes after a 44-byte header. The take was all zeros there, so a
        // count above half the file shows that music was mixed in.
        int sound = 0;
        for (int i = 44; i < mixed.length; i++) if (mixed[i] != 0) sound++;
        assertTrue(sound > mixed.length / 2);

        activity.findViewById(R.id.upload_go).performClick();
        Intent poem = next(activity);
        assertEquals(PoetryActivity.class.getName(), poem.getComponent().getClassName());
        assertEquals("1", poem.getData().getQueryParameter("ARG_POETRY_ID"));
        assertTrue(activity.isFinishing());
        // The new work was appended after the baseline, so its index is the old count.
        int newest = server.state.works.get(works).work_id;
        PoetryActivity page = Robolectric.buildActivity(PoetryActivity.class, poem).setup().get();
        Host.settle();
        assertEquals(4, ((RecyclerView) page.findViewById(R.id.rcv_rank)).getAdapter().getItemCount());
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("GET /api/resource/ranking?")));
        assertNotNull(server.state.audio.get(newest));
    }

    @Test
    public void uploadsTheTakeItselfWithoutMusicAndShowsTheOutcomeAfterABreak() throws IOException {
        // With a zero music id the take is uploaded as it is, which the byte-for-byte comparison
        // below checks.
        UploadActivity.actionStart(caller, poem(), take.getPath(), new Music(0, 0, "none", 80, 0), 1.0f, 0.3f);
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, next(caller)).setup();
        // The child leaves the app while the take goes up, and comes back.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Host.settle();
        assertArrayEquals(Files.readAllBytes(take.toPath()), uploadedAudio());
        // The outcome view must still be there when the screen comes back.
        controller.restart().resume();
        assertNotNull(controller.get().findViewById(R.id.upload_go));
    }

    @Test
    public void failedUploadOffersRetryAndTopLeavesToThePoem() {
        // The first POST to /api/work fails. The path is cleared before the retry, so the retry
        // succeeds, which makes two POSTs in all.
        server.failing.add("/api/work");
        UploadActivity activity = upload(take.getPath(), new Music(0, 0, "none", 80, 0));
        server.failing.clear();
        activity.findViewById(R.id.upload_retry).performClick();
        Host.settle();
        assertNotNull(activity.findViewById(R.id.upload_go));
        assertEquals(2, server.count("POST /api/work"));

        // The top button leaves for poem 1 and finishes this screen.
        activity.findViewById(R.id.up_top).performClick();
        assertEquals("1", next(activity).getData().getQueryParameter("ARG_POETRY_ID"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingTakeFailsAndAFailedMixUploadsNoEarlierMix() throws IOException {
        // A missing take with no music fails at once and shows the file-lost toast.
        upload(new File(app.getFilesDir(), "gone.wav").getPath(), new Music(0, 0, "none", 80, 0));
        assertEquals(app.getString(R.string.upload_error_file_lost), ShadowToast.getTextOfLatestToast());

        // Plants a mix.wav left over from an earlier run. With music and no take, mixing fails,
        // and the checks below show that this old mix is not uploaded: the retry view is shown and
        // no POST is made.
        File stale = new File(MyFactory.getSdcardPath(app), "record/mix.wav");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), Files.readAllBytes(take.toPath()));
        UploadActivity activity = upload(new File(app.getFilesDir(), "gone.wav").getPath(),
                new Music(2, R.raw.bgm_2, "A", 80, 0));
        assertNotNull(activity.findViewById(R.id.upload_retry));
        assertEquals(0, server.count("POST /api/work"));
    }
}
