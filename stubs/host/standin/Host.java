package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        return server;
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
