package com.dralatro.recitesquare.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dralatro.aliyunlogsdk.sdk.AliyunLog
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.ReciteSquareApp

/**
 * The app's side of the log service: sessions follow the activities, usage events go to the
 * "recitesquare" log store, and the host learning app is told when the module is left.
 */
object AliLogUtil {

    const val ACTION_MODULE_EXIT = "com.dralatro.smartlearning.ACTION_MODULE_EXIT"
    private const val LOG_STORE = "recitesquare"

    /**
     * Set up on first use, by which time the app's settings are read.
     */
    private val log: AliyunLog
        get() = AliyunLog.sharedInstance().apply {
            // The getter runs init each time log is read.
            init(ReciteSquareApp.INSTANCE, "dralatro-app-log", AppConf.logStsUrl, AppConf.logEndpoint)
        }

    @JvmStatic
    fun onActivityStart(activity: Activity) {
        log.onStart(activity)
    }

    @JvmStatic
    fun onActivityStop() {
        log.onStop()
    }

    /**
     * Records the bean's fields as the event's properties under the topic of its name.
     */
    fun recordEvent(bean: AliLogBean): Boolean {
        val json = bean.toJSON()
        val properties = HashMap<String, Any>()
        // Only the top-level keys are copied; data, user and location stay JSONObjects.
        json.keys().forEach { properties[it] = json.get(it) }
        // The user id goes as an Int, keeping only its low 32 bits.
        return log.recordEvent(
            LOG_STORE, bean.eventName, properties, bean.user.id.toInt(),
            AliyunLog.CountlyEventType.DATA_VIEW
        )
    }

    fun sendModuleExitBroadcast(context: Context, slRecordId: Long, startTime: Long, exitTime: Long) {
        context.sendBroadcast(Intent(ACTION_MODULE_EXIT).apply {
            // The package makes the broadcast explicit. Only the host app gets it, and its
            // manifest receivers still get it on Android 8 and later.
            setPackage("com.dralatro.smartlearning")
            putExtra("sl_record_id", slRecordId)
            putExtra("startTime", startTime)
            putExtra("exitTime", exitTime)
        })
    }
}
