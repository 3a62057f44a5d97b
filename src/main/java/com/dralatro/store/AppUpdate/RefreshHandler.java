/*
 * Handler with shortcuts that post a message carrying an int in arg1 or an object in obj. The Sync
 * variants first drop any queued message with the same what, so only the newest one stays pending.
 */
package com.dralatro.store.AppUpdate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RefreshHandler extends Handler {

    public RefreshHandler(Looper looper) {
        super(looper);
    }

    /**
     * Binds to the calling thread's Looper.
     */
    public RefreshHandler() {
        super();
    }

    public void sendMsgAndObj(int what, Object obj) {
        Message message = obtainMessage(what);
        message.obj = obj;
        sendMessage(message);
    }

    public void sendSyncMessageAndArg(int what, int arg) {
        removeMessages(what);
        Message message = obtainMessage(what);
        message.arg1 = arg;
        sendMessage(message);
    }

    public void sendSyncMessage(int what) {
        removeMessages(what);
        sendMessage(obtainMessage(what));
    }

    public void sendSyncMessageAndObj(int what, Object obj) {
        removeMessages(what);
        Message message = obtainMessage(what);
        message.obj = obj;
        sendMessage(message);
    }
}
