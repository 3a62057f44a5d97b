/*
 * An IntentService with two actions: download a DownloadBean, or recheck an ApInfo and then
 * install an existing file or download it. The static helpers build the intents, and onStart drops
 * an intent whose action and tag match the last accepted one unless repeat redelivery is on.
 * onHandleIntent runs on the service's worker thread and dispatches by action. The download
 * listener updates an optional notification, installs APKs and calls empty hooks that subclasses
 * override.
 */
package com.dralatro.store.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dralatro.store.AppUpdate.ApInfo;
import com.dralatro.store.AppUpdate.BaseCheck;
import com.dralatro.store.AppUpdate.ReCheckUpdate;
import com.dralatro.store.AppUpdate.UpdateInfoBean;
import com.dralatro.store.AppUpdate.Utils;

import java.io.File;

public class DownloadService extends IntentService {

	private static final String TAG = "DownloadService";

	private static final String ACTION_DOWNLOAD = "com.dralatro.lee.download.action.DOWNLOAD";
	private static final String ACTION_APP_INFO = "com.dralatro.lee.download.action.APPINFO";

	private static final String EXTRA_DOWNLOAD = "com.dralatro.lee.download.extra.PARAM1";
	private static final String EXTRA_APP_INFO = "com.dralatro.lee.download.extra.PARAM2";

	/**
	 * The tag is passed to the hooks as userData and lets onStart recognise repeated requests.
	 */
	public static final String EXTRA_TAG = "com.dralatro.lee.download.extra.PARAM3";

	/**
	 * Defaults to false, so repeated requests are filtered until a caller enables redelivery.
	 */
	private boolean mRepeatRedelivery = false;

	public static void startActionDownload(Context context, Parcelable message, String tag) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction(ACTION_DOWNLOAD);
		intent.putExtra(EXTRA_DOWNLOAD, message);
		intent.putExtra(EXTRA_TAG, tag);
		context.startService(intent);
	}
	
	public static void startActionReCheck(Context context, Parcelable param, String tag) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction(ACTION_APP_INFO);
		intent.putExtra(EXTRA_APP_INFO, param);
		intent.putExtra(EXTRA_TAG, tag);
		context.startService(intent);
	}

    /**
     * The last intent that onStart accepted. It is cleared only in onDestroy, so while the service
     * lives, a later intent with the same action and tag is dropped even after the first has
     * finished.
     */
    private Intent runningIntent;

	public DownloadService() {
		super("DownloadService");
	}

    NotificationCompat.Builder builder;
    NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onStart(final Intent intent, int startId) {

		// Two startActionDownload calls tagged "a" queue only the first; a second call tagged "b"
		// is accepted. Both intents must carry a tag for the check to apply.
		if(!mRepeatRedelivery && !Utils.isNull(runningIntent) && !Utils.isNull(intent)
				&& runningIntent.getAction().equals(intent.getAction()) && runningIntent.hasExtra(EXTRA_TAG) && intent.hasExtra(EXTRA_TAG)
				&& runningIntent.getStringExtra(EXTRA_TAG).equals(intent.getStringExtra(EXTRA_TAG))) {
			// Queued empty, so that the service still stops once its work is done.
			super.onStart(null, startId);
			return;
		}

        runningIntent = intent;

		// Queues the intent for onHandleIntent on the worker thread.
		super.onStart(intent, startId);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// mRepeatRedelivery plays no part here; it only affects the duplicate filter in onStart.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		runningIntent = null;
	}

	/**
	 * Returns this so calls can be chained; it only changes the onStart filter.
	 */
	public DownloadService setRepeatIntentRedelivery(boolean redelivery) {

		mRepeatRedelivery = redelivery;

		return this;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The null that onStart queues for a dropped duplicate arrives here and is skipped.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_DOWNLOAD.equals(action)) {

				// A Parcelable of another type is ignored silently by the instanceof check in
				// handleActionDownload.
				Parcelable param = intent.getParcelableExtra(EXTRA_DOWNLOAD);
				final String userData = intent.getStringExtra(EXTRA_TAG);

				handleActionDownload(param, userData);
			} else if (ACTION_APP_INFO.equals(action)) {
				final Parcelable param = intent
						.getParcelableExtra(EXTRA_APP_INFO);
				handleActionReCheck(param);
			}
		}
	}

    /**
     * Builds the notification once per service instance, labelled with the file name derived from
     * the URL. The listener updates notifications only when builder is set, and only this path
     * sets it.
     */
    protected void handleActionDownloadWithNotify(Parcelable message) {
        if(builder == null) {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            DownloadBean bean = (DownloadBean) message;
            builder.setContentText(Utils.getFileNameFromUrl(bean.getUrl(), bean.getFileName()))
                    .setProgress(100, 0, false);
        }
        handleActionDownload(message);
    }

	protected void handleActionDownload(Parcelable message) {
		handleActionDownload(message, "default");
	}

	protected void handleActionDownload(Parcelable message, final String userData) {
		if (message != null && message instanceof DownloadBean) {
			final DownloadRunnable downloadRunnable = new DownloadRunnable((DownloadBean)message);
			downloadRunnable.setOnDownloadStateChanged(new DownloadRunnable.DownloadStateChanged() {

				@Override
				public void onSuccess(File file) {
					Log.d(TAG, "download onSuccess");
					// Installs only when the path, lowercased, ends with "apk", e.g. "/x/App.APK".
					// Both success hooks run either way, first the File-only one.
					if(!Utils.isNull(file) && file.exists() && file.getAbsolutePath().toLowerCase().trim().endsWith("apk")){
						Utils.install(file, DownloadService.this);
					}

					downloadSuccess(file);
					downloadSuccess(userData, file);
                    if(!Utils.isNull(mNotificationManager) && !Utils.isNull(builder)) {
                        mNotificationManager.cancel(1024);
                    }
				}

				@Override
				public void onStart() {
					Log.d(TAG, "download onStart");

                    if(!Utils.isNull(mNotificationManager) && !Utils.isNull(builder)) {
                        // notify, progress updates and cancel all use id 1024, so each update
                        // replaces the same notification.
                        mNotificationManager.notify(1024, builder.build()); //通知状态栏
                    }
					downloadStart(userData);
				}

				@Override
				public void onProgress(int percent) {
                    if(!Utils.isNull(mNotificationManager) && !Utils.isNull(builder)) {
                        builder.setProgress(100, percent, false);
                        mNotificationManager.notify(1024, builder.build());
                    }
				}

				@Override
				public void onError(int errorCode,String error) {
                    if(!Utils.isNull(mNotificationManager) && !Utils.isNull(builder)) {
                        // Cancels every notification this app has posted, not just id 1024.
                        mNotificationManager.cancelAll();
                    }
					downloadFail(userData, errorCode);
					Log.d(TAG, "download onError");
				}
			});
			
			//确定在新开的线程中执行
			if(getMainLooper().equals(Looper.myLooper())){
				new Thread(downloadRunnable).start();
			}else{
				downloadRunnable.run();
			}
		}
	}

	/**
	 * Empty hooks for subclasses; they run on the main thread because DownloadRunnable posts
	 * through the main looper.
	 */
	public void downloadStart(String userData) {}

	public void downloadSuccess(String userData, File file) {}

	public void downloadSuccess(File apk) {}

	public void downloadFail(String userData, int code) {}

	private void handleActionReCheck(Parcelable parcelable){
		if(!Utils.isNull(parcelable) && parcelable instanceof ApInfo){
			final ApInfo info = (ApInfo)parcelable;
			// The check runs synchronously on this thread. onError only logs, so no download
			// follows; the other two callbacks go through addUpdateInfo.
			BaseCheck recheck = new ReCheckUpdate(info.getUrl(),  
					info.getFilePath());
			recheck.setOnCheckListener(new BaseCheck.CheckListener() {
				
				@Override
				public void onError(int code) {
					Log.d(TAG, "recheck onError");
				}
				
				@Override
				public void needUpdate(Object result) {
					addUpdateInfo(info, (UpdateInfoBean)result, false);
				}
				
				@Override
				public void fileExist(Object result) {
					addUpdateInfo(info, (UpdateInfoBean)result, true);
				}
			});
			recheck.run();
		}
	}
	
	private void addUpdateInfo(ApInfo info, UpdateInfoBean updateInfoBean, boolean exist){
		// When the result carries a file URL, it replaces the download URL and the MD5 is replaced
		// with the result's; otherwise the ApInfo keeps its own values.
		if(!Utils.isNull(info) && !Utils.isNull(updateInfoBean.getFile())){
			//更新一下下载地址
			info.setDownloadUrl(updateInfoBean.getFile());
			info.setMd5(updateInfoBean.getMd5());
		}
		final String downloadUrl = updateInfoBean.getFile();
		if(!Utils.isNull(downloadUrl)){
			// The file name is derived from the new URL with no fallback name; without a URL the
			// ApInfo keeps its existing name.
			info.setFileName(Utils.getFileNameFromUrl(downloadUrl, null));
		}
		startUpdate(info, exist);
	}
	
	private void startUpdate(ApInfo info, boolean exist){
		// An existing regular file at filePath/fileName is installed and no download starts;
		// otherwise control falls through to a download.
		if(exist){
			File updateFile = new File(info.getFilePath(),info.getFileName());
			if(!Utils.isNull(updateFile) && updateFile.exists() && updateFile.isFile()){
				Utils.install(updateFile, this);
				return;
			}
		}
		// Builds the bean from the updated ApInfo and downloads it under the "default" tag.
		handleActionDownload(new DownloadBean(
				info.getDownloadUrl(), info.getFilePath(),
				info.getMd5(), info.isDeleteLast(), info.getFileName()));
	}
}
