/*
 * Tests the update library against the server from Host.prepare: version checks, resumable
 * downloads into the "update" folder of the app's files, MD5 checks, the install intent, the
 * service stopping itself, and the two dialogs. runService replays the last started service intent
 * on TaggedService, then waits until the install activity has started. download() runs a
 * DownloadRunnable on the test thread, then idles the main looper so its callbacks have run. setUp
 * clears TaggedService.succeeded because that list is static and outlives each test.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dralatro.store.AppUpdate.ApInfo;
import com.dralatro.store.AppUpdate.BaseCheck;
import com.dralatro.store.AppUpdate.ReCheckUpdate;
import com.dralatro.store.AppUpdate.UpdateHelper;
import com.dralatro.store.dialogs.UpdateTipDialog;
import com.dralatro.store.download.DownloadBean;
import com.dralatro.store.download.DownloadRunnable;
import com.dralatro.store.download.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.StandInServer;
import standin.Updates;

/** The in-app update library: check, download, verify, install. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * LATEST is the version the server offers for PKG; a check from LATEST - 1 finds an update,
     * one from LATEST finds none.
     */
    private static final String PKG = "com.dralatro.recitesquare";
    private static final int LATEST = 240918002;
    private StandInServer server;
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "update");
        dir.mkdirs();
        TaggedService.succeeded.clear();
    }

    /**
     * The name PKG-LATEST.apk is also the file name a check downloads to.
     */
    private String apkUrl() {
        return server.url + "/res/updates/" + PKG + "-" + LATEST + ".apk";
    }

    /** Runs the service on what was started, as the system would, and settles. */
    private void runService() {
        // getNextStartedService consumes the intent, so each call runs the next one; handleIntent
        // does the work on this thread.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(TaggedService.class, started).create().handleIntent();
        Host.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** A service of the library's user, told of each download's end with its tag. */
    public static class TaggedService extends DownloadService {
        static final List<String> succeeded = new ArrayList<>();

        @Override
        public void downloadSuccess(String userData, File file) {
            succeeded.add(userData);
        }
    }

    /**
     * getNextStartedActivity consumes the intent, so each call checks a separate install; the URI
     * must use the app's ".fileprovider" authority and end with the package's file name.
     */
    private void assertInstalls(File apk) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(PKG + ".fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
    }

    @Test
    public void checkFindsANewerVersionDownloadsVerifiesAndInstalls() throws Exception {
        // One version behind LATEST, so the check finds the update and downloads PKG-LATEST.apk,
        // leaving no .temp file behind.
        DownloadService.startActionReCheck(app, new ApInfo(PKG, LATEST - 1, dir.getPath(), true), "update");
        runService();
        File apk = new File(dir, PKG + "-" + LATEST + ".apk");
        assertArrayEquals(Updates.apk(PKG, LATEST), Files.readAllBytes(apk.toPath()));
        assertFalse(new File(dir, apk.getName() + ".temp").exists());
        assertInstalls(apk);

        // Already downloaded: installed again without a download.
        DownloadService.startActionReCheck(app, new ApInfo(PKG, LATEST - 1, dir.getPath(), false), "again");
        runService();
        assertInstalls(apk);
        // Only one package download across both runs, because the second run found the file
        // already there.
        assertEquals(1, server.count("GET /res/updates/"));
    }

    @Test
    public void checkTellsWhyThereIsNothingToDownload() {
        List<Integer> errors = new ArrayList<>();
        BaseCheck.CheckListener listener = new BaseCheck.CheckListener() {
            @Override
            public void onError(int code) {
                errors.add(code);
            }

            @Override
            public void needUpdate(Object result) {
                errors.add(0);
            }

            @Override
            public void fileExist(Object result) {
                errors.add(-1);
            }
        };
        // LATEST itself and an unknown package each end in an error code, as does a failing update
        // endpoint below; needUpdate or fileExist would add 0 or -1 instead.
        for (ApInfo info : Arrays.asList(new ApInfo(PKG, LATEST, dir.getPath(), true),
                new ApInfo("com.example.unknown", 1, dir.getPath(), true))) {
            BaseCheck check = new ReCheckUpdate(info.getUrl(), info.getFilePath());
            check.setOnCheckListener(listener);
            check.run();
        }
        server.failing.add("/update");
        BaseCheck check = new ReCheckUpdate(new ApInfo(PKG, 1, dir.getPath(), true).getUrl(), dir.getPath());
        check.setOnCheckListener(listener);
        check.run();
        assertEquals(Arrays.asList(1, 2, 4), errors);
    }

    @Test
    public void plainDownloadResumesAfterAServerErrorAndInstalls() throws IOException {
        // Half of it came down before; a first try then meets a server error.
        File temp = new File(dir, PKG + ".apk.temp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(Arrays.copyOf(Updates.apk(PKG, LATEST), 20000));
        }
        // failOnce fails the first package request and lets the next one through, so there are two
        // GETs in all, and the download still succeeds from the 20000 bytes already saved.
        server.failOnce.add("/res/updates/");
        DownloadService.startActionDownload(app, new DownloadBean(apkUrl(), dir.getPath(),
                Updates.md5(Updates.apk(PKG, LATEST)), false, PKG + ".apk"), "plain");
        runService();
        assertArrayEquals(Updates.apk(PKG, LATEST), Files.readAllBytes(new File(dir, PKG + ".apk").toPath()));
        assertInstalls(new File(dir, PKG + ".apk"));
        // Two package requests: the failed one and the one that completed the file.
        assertTrue(server.log.stream().filter(l -> l.startsWith("GET /res/updates/")).count() == 2);
        assertEquals(Arrays.asList("plain"), TaggedService.succeeded);
    }


    @Test
    public void wrongBytesBeforeTheBreakPointStartTheDownloadAgain() throws IOException {
        // 20000 zero bytes stand where the package's first bytes should be, under the temp name
        // made from the bean's file name plus ".temp".
        File temp = new File(dir, PKG + ".apk.temp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[20000]);
        }
        List<String> outcome = download();
        assertEquals("success", outcome.get(outcome.size() - 1));
        assertArrayEquals(Updates.apk(PKG, LATEST), Files.readAllBytes(new File(dir, PKG + ".apk").toPath()));
    }

    @Test
    public void corruptPackageFailsItsChecksumAndIsNotKept() {
        // The served bytes fail the MD5, so the last report is the checksum error and the temp
        // file is removed.
        server.updates.corrupt = true;
        List<String> outcome = download();
        assertEquals("下载更新失败，文件校验不符", outcome.get(outcome.size() - 1));
        assertFalse(new File(dir, PKG + ".apk.temp").exists());
    }

    /** Downloads the latest package on this thread; what it reported, in order. */
    private List<String> download() {
        List<String> outcome = new ArrayList<>();
        DownloadRunnable download = new DownloadRunnable(new DownloadBean(apkUrl(), dir.getPath(),
                Updates.md5(Updates.apk(PKG, LATEST)), false, PKG + ".apk"));
        download.setOnDownloadStateChanged(new DownloadRunnable.DownloadStateChanged() {
            @Override
            public void onStart() {
                outcome.add("start");
            }

            // Progress is left out so that outcome ends with "success" or an error text.
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSuccess(File file) {
                outcome.add("success");
            }

            @Override
            public void onError(int errorCode, String error) {
                outcome.add(error);
            }
        });
        download.run();
        // Callbacks posted to the main looper run here, before outcome is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void duplicateRequestStillLetsTheServiceStop() {
        // Two identical requests arrive, the second a copy; after handling both, the service must
        // still stop itself.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Intent request = new Intent(app, DownloadService.class).setAction("com.dralatro.lee.download.action.APPINFO")
                .putExtra(DownloadService.EXTRA_TAG, "update");
        service.onStart(request, 1);
        service.onStart(new Intent(request), 2);
        Host.settle(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void updateHelperShowsProgressInstallsAndFinishesWhenEnforced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApInfo info = new ApInfo(PKG, LATEST - 1, dir.getPath(), true);
        info.setDownloadUrl(apkUrl());
        info.setMd5(Updates.md5(Updates.apk(PKG, LATEST)));
        // With the last argument true, the install is followed by finishing the activity; the
        // progress dialog shows a percentage while it downloads.
        new UpdateHelper(activity, info, "朗诵广场", "5.1.1", true);
        Host.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(com.dralatro.store.AppUpdate.R.id.rb_app_update_progress_txt);
        assertTrue(progress.getText().toString().endsWith("%"));
        assertInstalls(new File(dir, PKG + "-" + LATEST + ".apk"));
        assertTrue(activity.isFinishing());

        // With downloads failing and the last argument false, the failure is toasted and the
        // activity stays open.
        server.failing.add("/res/updates/");
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateHelper(other, info, "朗诵广场", "5.1.1", false);
        Host.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals("下载更新失败，网络错误", ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
    }

    @Test
    public void tipDialogShowsTheUpdateAndItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> taps = new ArrayList<>();
        UpdateTipDialog tip = new UpdateTipDialog(activity, com.dralatro.store.AppUpdate.R.style.rb_app_update_MyDialog);
        tip.setAppName("朗诵广场");
        tip.setAppVersionName("5.1.1");
        tip.setUpdataConent("新增背景音乐");
        // The positive button runs the listener given here; the negative button closes the dialog.
        tip.setPositiveButton("更新", v -> taps.add("update"));
        tip.show();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("版本：5.1.1", ((TextView) shown.findViewById(com.dralatro.store.AppUpdate.R.id.rb_app_update_version_name)).getText().toString());
        shown.findViewById(com.dralatro.store.AppUpdate.R.id.rb_app_update_positive_btn).performClick();
        assertEquals(Arrays.asList("update"), taps);
        shown.findViewById(com.dralatro.store.AppUpdate.R.id.rb_app_update_negative_btn).performClick();
        assertFalse(shown.isShowing());
    }
}
