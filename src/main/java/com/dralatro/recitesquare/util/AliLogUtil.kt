package com.dralatro.recitesquare.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dralatro.aliyunlogsdk.sdk.AliyunLog

/**
 * The app's side of the log service: sessions follow the activities, usage events go to the
 * "recitesquare" log store, and the host learning app is told when the module is left.
 */
object AliLogUtil {

    const val ACTION_MODULE_EXIT = "com.dralatro.smartlearning.ACTION_MODULE_EXIT"
    private const val LOG_STORE = "recitesquare"

    fun init(context: Context) {
        AliyunLog.sharedInstance().init(context, "dralatro-app-log")
    }

    @JvmStatic
    fun onActivityStart(activity: Activity) {
        AliyunLog.sharedInstance().onStart(activity)
    }

    @JvmStatic
    fun onActivityStop() {
        AliyunLog.sharedInstance().onStop()
    }

    /**
     * Records the bean's fields as the event's properties under the topic of its name.
     */
    fun recordEvent(bean: AliLogBean): Boolean {
        val json = bean.toJSON()
        val properties = HashMap<String, Any>()
        json.keys().forEach { properties[it] = json.get(it) }
        return AliyunLog.sharedInstance().recordEvent(
            LOG_STORE, bean.eventName, properties, bean.user.id.toInt(),
            AliyunLog.CountlyEventType.DATA_VIEW
        )
    }

    fun sendModuleExitBroadcast(context: Context, slRecordId: Long, startTime: Long, exitTime: Long) {
        context.sendBroadcast(Intent(ACTION_MODULE_EXIT).apply {
            setPackage("com.dralatro.smartlearning")
            putExtra("sl_record_id", slRecordId)
            putExtra("startTime", startTime)
            putExtra("exitTime", exitTime)
        })
    }
}
