package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.internal.DebouncingOnClickListener;

import com.dralatro.recitesquare.module.controller.activity.MainActivity;
import com.dralatro.recitesquare.util.CommonUtilKt;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongPredicate;

/**
 * The host's part of a run (what the device and the other apps would do): the stand-in servers,
 * the personal-centre app with its signed-in child, the permissions a user grants, and waiting
 * until the app's requests have settled.
 */
public final class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private Host() {
    }

    /** Starts (once) and resets the servers, installs the personal centre, grants permissions. */
    public static StandInServer prepare() throws IOException {
        StandInServer server = StandInServer.shared();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        PersonalCentreProvider.install(app, server.state.signedIn());
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(duration(ReflectionHelpers.getField(source, "dataSource")), 0));
        microphone(millis -> false);
        // The pad's storage: mounted, 8 GB, half of it free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
        // ButterKnife re-enables clicks from the main looper after each click; a test that ends
        // right after one leaves that undone for the next test in the process.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Each test is a new process of the app: its screens of earlier tests are gone, its clock
        // starts again (the last tap's time is of the earlier clock), and its folders are new.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(CommonUtilKt.class, "mLastClickTime", 0L);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return server;
    }

    /**
     * The microphone hears speech (a 300 Hz tone) while speaking says so of the milliseconds
     * since recording started, silence otherwise; reads take as long as the audio they return.
     */
    public static void microphone(LongPredicate speaking) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position++) {
                    boolean speech = speaking.test(position / 16);
                    audio[offset + i] = speech ? (short) (8000 * Math.sin(2 * Math.PI * 300 * position / 16000.0)) : 0;
                }
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Tells the media metadata reader how long a file plays, as the device would read it. */
    public static void mediaDuration(String path, int millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    /** Milliseconds of a 16-bit PCM WAV file, as its header gives the rate; 1 s otherwise. */
    private static int duration(String path) {
        File file = new File(path);
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            wav.seek(28);
            int byteRate = Integer.reverseBytes(wav.readInt());
            return (int) ((file.length() - 44) * 1000 / byteRate);
        } catch (IOException e) {
            return 1000;
        }
    }

    /** The child opens the app from its launcher, which signs in. */
    public static void signIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** The device loses its network: no active network, no wifi and no mobile. */
    public static void offline() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /**
     * Runs the main looper until the app has no request in flight and nothing left to do.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Time passes while requests are in flight, so frames and delayed work run too.
            main.idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            if (!main.isIdle() || StandInServer.busy()) {
                quietSince = now;
            } else if (now - quietSince >= 300) {
                return;
            }
        }
    }

    /** Settles until the app's background work has done what the test waits for. */
    public static void settle(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        do {
            settle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    /** The texts on screen: the activity's window, then the dialog showing over it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
