/*
 * Owns one NetworkReceiver and registers it with a Context for connectivity broadcasts, seeding
 * its state first so the network already in use is not reported as a change.
 */
package com.dralatro.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkReceiverHelper {

	private Context mContext;
	
	private NetworkReceiver mNetworkReceiver;
	
	public NetworkReceiverHelper(Context context) {
		mContext = context;
		mNetworkReceiver = new NetworkReceiver();
	}
	
	public void register() {
		
		mNetworkReceiver.initNetworkState(mContext);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkReceiver, filter);
	}
	
	public void setOnNetworkListener(NetworkReceiver.OnNetworkListener listener) {
		if( mNetworkReceiver != null ) {
			mNetworkReceiver.setListener(listener);
		}
	}
	
	public void unregister() {
		if( mContext != null && mNetworkReceiver != null ) {
			mContext.unregisterReceiver(mNetworkReceiver);
			// Cleared so that a second unregister is skipped, since unregistering the same
			// receiver twice throws; after this, setOnNetworkListener does nothing.
			mNetworkReceiver = null;
		}
	}
}
