/*
 * Shows short toasts through one shared Toast, so a new message replaces the text of the visible
 * one instead of queueing another. cancelToast hides it.
 */
package com.dralatro.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast mToast;
    public static void showToast(Context ctx, String mess){
        if(mToast==null){
            // The application context is used so the static field never holds an activity.
            mToast = Toast.makeText(ctx.getApplicationContext(),mess,Toast.LENGTH_SHORT);
        }else {
            mToast.setText(mess);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
    public static void cancelToast(){
        if(mToast!=null){
            mToast.cancel();
        }
    }
}
