/*
 * Download progress dialog showing the app name, version, a progress bar with a percentage label,
 * and a cancel button. Name and version must be set before the first show, when the overridden
 * getDialogView inflates the layout and fills the views. setProgress is then called repeatedly to
 * advance the bar and label, and the stored progress is reapplied whenever the view is rebuilt.
 * The two Runnables resize and pad the content area for landscape or portrait.
 */
package com.dralatro.store.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralatro.store.AppUpdate.R;

import java.text.NumberFormat;

/**
 *
 * App更新下载对话框
 *
 */
public class UpdatingDialog extends BaseDialog {

	private static final String TAG = "UpdatingDialog";
	private TextView cancelBtn, appNameTxt, versionNameTxt, progressTxt;
	private ProgressBar mProgressBar;
	private String appName, versionName;
	private LinearLayout contentLayout;
	public UpdatingDialog(Context context, int theme) {
		super(context, theme);
	}
	public UpdatingDialog(Context context, int theme, int dialogViewId) {
		super(context, theme, dialogViewId);
	}
	public UpdatingDialog(Context context, int theme, View dialogView) {
		super(context, theme, dialogView);
	}
	private View.OnClickListener cancelListener = null;
	/**
	 * Last applied progress, 0 to 100, which getDialogView reapplies to a newly built view.
	 */
	private int mProgress = 0;
	@Override
	public View getDialogView() {
		MiddleView dialogView = (MiddleView) LayoutInflater.from(getContext())
				.inflate(R.layout.rb_app_update_updating_dialog_view, null);
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.rb_app_update_updating_content_layout);
		
		appNameTxt = (TextView) dialogView.findViewById(R.id.rb_app_update_updating_app_name);
		appNameTxt.setText(appName);
		versionNameTxt = (TextView) dialogView.findViewById(R.id.rb_app_update_updating_version_name);
		versionNameTxt.setText(getContext().getString(R.string.rb_app_update_version) + versionName);
		mProgressBar = (ProgressBar) dialogView.findViewById(R.id.rb_app_update_progressBar);
		progressTxt = (TextView) dialogView.findViewById(R.id.rb_app_update_progress_txt);
		setProgress(mProgress);
		cancelBtn = (TextView) dialogView.findViewById(R.id.rb_app_update_cancel_btn);
		// Tapping cancel dismisses the dialog only while it is showing, and any dismiss listener
		// set through BaseDialog then fires.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog!=null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
		return dialogView;
	}

	/**
	 * 设置应用名
	 * @param name
	 */
	public void setAppName(String name){
		appName = name;
	}
	
	/**
	 * 设置版本名
	 * @param name
	 */
	public void setVersionName(String name){
		versionName = name;
	}
	
	/**
	 * 设置进度(0~100)
	 * @param progress
	 */
	public void setProgress(int progress){
		// The value is stored and shown only once both views exist, which is after the first show
		// has built them.
		if (mProgressBar != null && progressTxt != null) {
			mProgress = progress;
			mProgressBar.setProgress(mProgress);
			// A percent format with no decimals turns 42 into 0.42 and then into 42%, with the
			// exact form following the default locale.
			NumberFormat numberFormat = NumberFormat.getPercentInstance();
			numberFormat.setMaximumFractionDigits(0);
			String progressStr = numberFormat.format(mProgress / 100.0);
			progressTxt.setText(progressStr);
		}else{
			Log.e(TAG	,"set progress error..");
		}
	}
	

	
	Runnable setLandParamsAction = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.rb_app_update_appupdate_dialog_width),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			contentLayout.setLayoutParams(lp);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			// Padding is in raw pixels: 300 left and right and 25 top and bottom in landscape,
			// while the portrait action below uses 120 and 20.
			contentLayout.setPadding(300, 25, 300, 25);
		}
	};
	Runnable setPortParamsAction = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.rb_app_update_appupdate_dialog_port_width),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			contentLayout.setLayoutParams(lp);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.setPadding(120, 20, 120, 20);
		}
	};
}
