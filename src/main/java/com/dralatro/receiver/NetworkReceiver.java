/*
 * Tracks whether the device is on wifi, on mobile or on no network, and tells one listener only
 * when that state changes. initNetworkState seeds the stored state. Each connectivity broadcast
 * recomputes it through getNetworkState, and onNetworkChange fires with the new NETWORK_ constant
 * when it differs from the stored one.
 */
package com.dralatro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver{
    public static final int NETWORK_NONE = 0; //无网络
    public static final int NETWORK_WIFI = 1; //wifi网络
    public static final int NETWORK_MOBILE =2;  //2G/3G网络
    /**
     * Starts at NETWORK_NONE until initNetworkState runs, so without that call a first broadcast
     * while on wifi is reported as a change.
     */
    private int mNetworkState;//网络状态
    private OnNetworkListener mListener;
    
    public void initNetworkState(Context context){
        mNetworkState = getNetworkState(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null) {
            final String action = intent.getAction();
            // With no listener set the stored state is not updated, so a change seen then is
            // reported on the first broadcast after a listener arrives, if the state still
            // differs.
            if(action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && mListener != null) {
                int state = getNetworkState(context);
                // Example: the stored state is NETWORK_WIFI, then wifi drops and mobile connects;
                // state becomes 2 and the listener gets 2 once, and a repeated broadcast with 2 is
                // ignored.
                if(state != mNetworkState) {//网络状况发生变化
                    mNetworkState = state;
                    mListener.onNetworkChange(state);
                }
            }
        }
    }
    
    public void setListener(OnNetworkListener listener) {
        this.mListener = listener;
    }
    
    // a connected mobile network takes precedence over wifi
    private int getNetworkState(Context context){
        // A failure keeps the state found so far, NETWORK_NONE at first, for example a missing
        // service or a null NetworkInfo on a device without mobile.
        int state = NETWORK_NONE;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) 
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
            if(wifi == NetworkInfo.State.CONNECTED){
                state = NETWORK_WIFI;
            }
            NetworkInfo.State mobile = connectivity.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE).getState();
            if(mobile == NetworkInfo.State.CONNECTED){
                state = NETWORK_MOBILE;
            }
        }catch(Exception e){}
        return state;
    }
    
    public interface OnNetworkListener {
        public void onNetworkChange(int state);
    }
}
