/*
 * Wraps an Android Dialog that is created lazily on the first show(), using the theme and content
 * view given up front. Settings such as setCancelable must be made before that first show, because
 * init reads them only once, while the dismiss listener is read at the moment of dismissal.
 * getDialogView supplies the content and is the hook subclasses override to build their own
 * layout.
 */
package com.dralatro.store.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

/**
 *
 * 实现Dialog基本方式及按键的处理
 *
 */
public class BaseDialog {

    private static final String TAG = "BaseDialog";
    private View dialogView = null;


    public interface DialogDismissListener{
    	public abstract void onDismiss();
    }
  
	Dialog mDialog;
    private Context context;
	
    private boolean cancelable = true;//为false时拦截返回键
    
    private int mTheme;
    
    /**
     * Zero means no layout resource was given, and getDialogView then falls back to an empty View.
     */
    private int dialogViewId;
    DialogDismissListener listener;

	public BaseDialog(Context context, int theme) {
		this.context = context;
		mTheme = theme;
	}
	
	public BaseDialog(Context context, int theme, int dialogViewId) {
		this.context = context;
		mTheme = theme;
		this.dialogViewId = dialogViewId;
	}

	public BaseDialog(Context context, int theme, View dialogView) {
		this.context = context;
		mTheme = theme;
		this.dialogView = dialogView;
	}

	/**
	 * Runs once per instance, from the first show(); touches outside the dialog never dismiss it.
	 */
	private void init() {
		mDialog = new Dialog(context,mTheme);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(getDialogView());
		
		// The key listener is attached only here, so changing cancelable after the first show has
		// no effect.
		if(!cancelable){
			mDialog.setOnKeyListener(new DialogOnKeyListener());
		}
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener!=null) {
					listener.onDismiss();
				}
			}
		});
	}
	
	public void setOnDismissListener(DialogDismissListener listener){
		this.listener = listener;
	}
	
    /**
     * Returns the view passed in or built earlier; otherwise inflates dialogViewId, or creates a
     * blank View when that id is zero.
     */
    public View getDialogView() {
    	if (dialogView==null) {
			if (dialogViewId!=0) {
				dialogView = LayoutInflater.from(context).inflate(dialogViewId, null);
			}else{
				dialogView = new View(context);
			}
		}
    	return dialogView;
	}
	
	public void show(){
		if (mDialog==null) {
			init();
		}
		mDialog.show();
	}

	public void dismiss(){
		if(mDialog!=null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	public void setDialogView(View dialogView) {
		this.dialogView = dialogView;
	}
	
	public Context getContext() {
		return context;
	}

	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	public boolean isShowing(){
		return mDialog != null && mDialog.isShowing();
	}
	
	public void cancel (){
		if(mDialog != null){
    		mDialog.cancel();
    	}
	}
	
	
	/**
	 * Consumes only the first back press (repeat count 0); every other key event returns false and
	 * gets the dialog's normal handling.
	 */
	class DialogOnKeyListener implements DialogInterface.OnKeyListener{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				handled = true;
			} 
			return handled;
		}
		
	}
	
	
}
