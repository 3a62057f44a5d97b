/*
 * Runs one APK download for an app update behind a progress dialog, then installs the result. The
 * constructor builds the non-cancelable dialog, copies the ApInfo into a DownloadBean and starts
 * the download at once. DownloadRunnable's callbacks drive the dialog: start shows it, progress
 * updates it, an error toasts and dismisses it, and success dismisses it and installs the file.
 * Any dismissal calls release(true), which cancels and drops the runnable and clears the activity,
 * so restartDownload must hand in an activity before the next download.
 */
package com.dralatro.store.AppUpdate;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.dralatro.store.dialogs.BaseDialog;
import com.dralatro.store.dialogs.UpdatingDialog;
import com.dralatro.store.download.DownloadBean;
import com.dralatro.store.download.DownloadRunnable;

import java.io.File;

public class UpdateHelper {
    private static final String TAG = "UpdateHelper";

    /**
     * Used for toasts, for install and for the main-looper test; release clears it, so callbacks
     * that arrive later skip their UI work.
     */
    private Activity context;
    private DownloadRunnable runnable;

    private UpdatingDialog updatingDialog;
    private DownloadBean downloadInfo;
    /**
     * When true, release(true) also finishes the activity.
     */
    private boolean enforceUpdate;

    public UpdateHelper(Activity context, ApInfo apInfo, String appName, String version, boolean enforceUpdate) {
        this.context = context;
        this.enforceUpdate = enforceUpdate;

        updatingDialog = new UpdatingDialog(context, R.style.rb_app_update_MyDialog);
        updatingDialog.setAppName(appName + context.getString(R.string.rb_app_update_upgrade));
        updatingDialog.setVersionName(version);
        updatingDialog.setCancelable(false);
        updatingDialog.setOnDismissListener(new BaseDialog.DialogDismissListener() {
            @Override
            public void onDismiss() {
                release(true);
            }
        });

        downloadInfo = new DownloadBean(apInfo.getDownloadUrl(),
                apInfo.getFilePath(),
                apInfo.getMd5(),
                apInfo.isDeleteLast());
        handleActionDownload();
    }

    private void handleActionDownload() {
        handleActionDownload(downloadInfo);
    }

    private void handleActionDownload(Parcelable parcelable) {
        if (parcelable != null && parcelable instanceof DownloadBean) {
            // An existing runnable is reused, so restartDownload reruns it unless release has set
            // it to null.
            if (runnable == null) {
                runnable = new DownloadRunnable((DownloadBean) parcelable);
                runnable.setOnDownloadStateChanged(new DownloadRunnable.DownloadStateChanged() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.i(TAG, "onError: " + errorCode);
                        if (context != null) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                        if (!Utils.isNull(updatingDialog)) {
                            updatingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (!Utils.isNull(updatingDialog)) {
                            updatingDialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        if (!Utils.isNull(updatingDialog)) {
                            updatingDialog.dismiss();
                        }
                        if (context != null) {
                            Utils.install(file, context);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (context != null) {
                            updatingDialog.setProgress(progress);
                        }
                    }
                });
            }

            // Never block the main thread with the download
            if (context.getMainLooper().equals(Looper.myLooper())) {
                new Thread(runnable).start();
            } else {
                // Off the main thread the download runs synchronously, so the caller waits for it.
                runnable.run();
            }
        }
    }

    /**
     * Must be given a live activity after release, since handleActionDownload reads its main
     * looper.
     */
    public void restartDownload(Activity context) {
        this.context = context;
        handleActionDownload();
    }

    public void release(boolean finish) {
        if (!Utils.isNull(runnable)) {
            // Cancelling before dropping the reference stops the old download, and the next call
            // then builds a fresh runnable.
            runnable.cancel();
            runnable = null;
        }
        if (!Utils.isNull(updatingDialog) && updatingDialog.isShowing()) {
            updatingDialog.dismiss();
        }
        // Only an enforced update ends the activity, and only when the caller passes finish.
        if (enforceUpdate && !Utils.isNull(context) && finish) {
            context.finish();
        }
        context = null;
    }
}
