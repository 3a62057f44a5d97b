/*
 * Launches MainActivity against the server's seed and checks its two tab fragments. The
 * recommendation tab shows random poems, the selected works, an entry to the square and a
 * pull-to-refresh; the poetry tab lists the poems by author. Further tests cover reloading after
 * the poetry view is detached, a refused audio permission, and the error view's retry. fragment()
 * finds a tab by type, and views are read through requireView() only after Host.settle has let the
 * loads finish.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralatro.recitesquare.module.controller.activity.MainActivity;
import com.dralatro.recitesquare.module.controller.activity.SquareActivity;
import com.dralatro.recitesquare.module.controller.fragment.PoetryFragment;
import com.dralatro.recitesquare.module.controller.fragment.RecommendFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Host;
import standin.StandInServer;

/** The start: the launcher's two tabs load from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
    }

    /**
     * Returns the first fragment of the type among those the activity's manager holds; when there
     * is none it throws AssertionError naming the type rather than returning null.
     */
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void launcherListsRandomPoemsAndPoemsByAuthor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        View recommend = fragment(activity, RecommendFragment.class).requireView();
        RecyclerView grid = recommend.findViewById(R.id.rcv_recommend);
        assertEquals(6, grid.getAdapter().getItemCount());
        // Exactly one random-poem request, and it asks for six.
        assertEquals(1, server.count("GET /api/resources/rand?"));
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("GET /api/resources/rand?") && l.contains("limit=6")));
        // The selected works and the square's entry show under them.
        assertEquals(6, ((RecyclerView) recommend.findViewById(R.id.rcv_select)).getAdapter().getItemCount());
        recommend.findViewById(R.id.tv_square).performClick();
        assertEquals(SquareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Six authors in the seed: a header and a grid each.
        LinearLayout root = fragment(activity, PoetryFragment.class).requireView().findViewById(R.id.ll_root);
        assertEquals(12, root.getChildCount());

        ((SmartRefreshLayout) recommend.findViewById(R.id.refresh_layout)).autoRefresh(0);
        Host.settle();
        // The refresh made the second random-poem request.
        assertEquals(2, server.count("GET /api/resources/rand?"));
    }

    @Test
    public void poemsWhoseViewGoesWhileTheyLoadLoadAgainWithItsNextView() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        PoetryFragment poetry = fragment(activity, PoetryFragment.class);
        List<Throwable> crashes = new ArrayList<>();
        // In Robolectric the main looper runs on this thread, so an exception raised while the
        // reply reaches a detached view is collected here instead of ending the test; finally
        // restores the old handler.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The tab's view goes while its poems are on their way again (a retry): the reply has
            // come and waits for the main thread. Then the view comes back.
            long asked = server.count("GET /api/resources/inCategoryTag?");
            poetry.loadRetry();
            while (server.count("GET /api/resources/inCategoryTag?") == asked) Thread.sleep(10);
            // The extra 300 ms lets the reply come back and wait for the main thread before the
            // view is taken away.
            Thread.sleep(300);
            // commitNow detaches at once, so the view is destroyed while the reply is still
            // pending.
            activity.getSupportFragmentManager().beginTransaction().detach(poetry).commitNow();
            Host.settle();
            // Attaching builds a fresh view, which must show the full author list once the poems
            // load again.
            activity.getSupportFragmentManager().beginTransaction().attach(poetry).commitNow();
            Host.settle();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
        assertEquals(12, ((LinearLayout) poetry.requireView().findViewById(R.id.ll_root)).getChildCount());
    }

    @Test
    public void refusedPermissionToastsAndCloses() {
        // Denying RECORD_AUDIO makes the activity request it; no system prompt appears, so the
        // test feeds the refusal in by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("很遗憾，缺少必要权限", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsErrorViewAndRetryReloads() {
        // Requests under /api/ fail until the list is cleared, so the first load shows the error
        // view.
        server.failing.add("/api/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        View recommend = fragment(activity, RecommendFragment.class).requireView();
        View error = recommend.findViewById(R.id.anim_network_error);
        assertEquals(View.VISIBLE, error.getVisibility());

        server.failing.clear();
        // Taps within half a second of the clock's start count as double taps.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        error.performClick();
        Host.settle();
        // After the tap, the loading view is gone and the six random poems are shown.
        assertEquals(View.GONE, recommend.findViewById(R.id.view_loading).getVisibility());
        assertEquals(6, ((RecyclerView) recommend.findViewById(R.id.rcv_recommend)).getAdapter().getItemCount());
    }
}
