/*
 * Update prompt dialog that shows an app icon, name, version, change notes and two buttons.
 * Callers set the texts, icon and button handlers through the setters and then call show().
 * BaseDialog's first show calls the overridden getDialogView, which inflates the layout and copies
 * the stored values into the views at that moment, so values set after that do not reach the
 * screen. The two Runnables size the content area for landscape or portrait, working on the
 * contentLayout found during that inflation.
 */
package com.dralatro.store.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralatro.store.AppUpdate.R;

public class UpdateTipDialog extends BaseDialog {

	private int iconId = 0;
	private String appName, appVersionName, updateConent;
	private TextView appNameTxt, appVersionNameTxt, updateContentTxt;
	private ImageView appIcon;
	private TextView negativeButton;
	private TextView positiveButton;
	private String positive;
	private String negative;

	public UpdateTipDialog(Context context, int theme) {
		super(context, theme);
	}

	public UpdateTipDialog(Context context, int theme, int dialogViewId) {
		super(context, theme, dialogViewId);
	}

	public UpdateTipDialog(Context context, int theme, View dialogView) {
		super(context, theme, dialogView);
	}
	
	LinearLayout contentLayout;
	/**
	 * Package-visible, so it can be switched before show; any replacement layout needs a
	 * MiddleView root and every id looked up below.
	 */
	int layoutRes = R.layout.rb_app_update_update_dialog_view;
	@Override
	public View getDialogView() {
		MiddleView dialogView = (MiddleView)LayoutInflater.from(getContext()).inflate(layoutRes, null);
		
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.rb_app_update_content_layout);
		
		appIcon = (ImageView) dialogView
				.findViewById(R.id.rb_app_update_app_icon);
		appIcon.setImageResource(iconId);
		appNameTxt = (TextView) dialogView
				.findViewById(R.id.rb_app_update_app_name);
		appNameTxt.setText(appName);
		appVersionNameTxt = (TextView) dialogView
				.findViewById(R.id.rb_app_update_version_name);
		// The version line is the localized prefix string followed by appVersionName; if no
		// version was set, Java string concatenation appends the text null.
		appVersionNameTxt.setText(getContext().getString(R.string.rb_app_update_version) +  appVersionName);
		updateContentTxt = (TextView) dialogView
				.findViewById(R.id.rb_app_update_updata_detail);
		updateContentTxt.setText(updateConent);

		positiveButton = (TextView) dialogView
				.findViewById(R.id.rb_app_update_positive_btn);
		// Null or empty text falls back to the literal label OK, and the negative button below
		// falls back to Cancel the same way.
		positiveButton.setText(TextUtils.isEmpty(positive)?"OK":positive);
		positiveButton
				.setOnClickListener(positiveButtonListener == null ? new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				} : positiveButtonListener);
		negativeButton = (TextView) dialogView
				.findViewById(R.id.rb_app_update_negative_btn);
		negativeButton
				.setOnClickListener(negativeButtonListener == null ? new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				} : negativeButtonListener);
		negativeButton.setText(TextUtils.isEmpty(negative)?"Cancel":negative);
		return dialogView;
	}

	private View.OnClickListener positiveButtonListener = null;
	private View.OnClickListener negativeButtonListener = null;

	/**
	 * 设置图标
	 * 
	 * @param resId
	 */
	public void setIconId(int resId) {
		iconId = resId;
	}

	/**
	 * 设置名称
	 * 
	 * @param name
	 */
	public void setAppName(String name) {
		appName = name;
	}

	/**
	 * 设置版本名
	 * 
	 * @param versionName
	 */
	public void setAppVersionName(String versionName) {
		appVersionName = versionName;
	}

	/**
	 * 设置更新内容
	 * 
	 * @param updata
	 */
	public void setUpdataConent(String updata) {
		updateConent = updata;
	}

	/**
	 * 设置确定按钮文字及事件
	 * @param positive
	 * @param clickListener
	 */
	public void setPositiveButton(String positive, View.OnClickListener clickListener){
		this.positive = positive;
		positiveButtonListener = clickListener;
	}
	
	/**
	 * 设置取消按钮文字及事件
	 * @param negative
	 * @param clickListener
	 */
	public void setNegativeButton(String negative, View.OnClickListener clickListener){
		this.negative = negative;
		negativeButtonListener = clickListener;
	}
	
	/**
	 * Sizes the content layout to the landscape dialog width; contentLayout is only set once
	 * getDialogView has run, so this must run after that.
	 */
	Runnable setLandParamsAction = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.rb_app_update_appupdate_dialog_width),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			contentLayout.setLayoutParams(lp);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
		}
	};
	/**
	 * Same as the landscape action but uses the portrait width resource; it also needs
	 * contentLayout to exist first.
	 */
	Runnable setPortParamsAction = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.rb_app_update_appupdate_dialog_port_width),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			contentLayout.setLayoutParams(lp);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
		}
	};
}
