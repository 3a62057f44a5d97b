/*
 * Linear layout that reports the display width to a callback whenever the display size differs
 * from the one seen at its previous layout pass, so owners can resize content on rotation.
 */
package com.dralatro.store.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class MiddleView extends LinearLayout {

	public MiddleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MiddleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiddleView(Context context) {
		super(context);
	}
	
	/**
	 * Last seen display size; starting at zero makes the first layout pass fire the callback.
	 */
	int width = 0,height = 0;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		int newWidth = wm.getDefaultDisplay().getWidth();
		int newHeight = wm.getDefaultDisplay().getHeight();
		
		// Example: a 1080x1920 display rotated to 1920x1080 passes this check and calls back with
		// 1920, while a relayout at an unchanged size returns here.
		if(width == newWidth && height == newHeight)
		{
			return;
		}
		width = newWidth;
		height = newHeight;
		Log.i("dddd", "width:"+width+" height:"+height);
		if(onLayoutCallBack!=null)
		{
			onLayoutCallBack.callBack(width);
		}
	}
	
	private OnLayoutCallBack onLayoutCallBack;
	public interface OnLayoutCallBack
	{
		public void callBack(int width);
	}
	public void setOnLayoutCallBack(OnLayoutCallBack onLayoutCallBack)
	{
		this.onLayoutCallBack = onLayoutCallBack;
	}
}
