/*
 * Application that keeps a static handle to itself and a list of live activities. onCreate sets
 * INSTANCE and registers lifecycle callbacks. They add each activity when it is created and remove
 * it when it is destroyed, so exit can finish whatever is still open.
 */
package com.dralatro.recitesquare

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ReciteSquareApp : Application() {

    companion object {
        /**
         * lateinit: reading it before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: ReciteSquareApp
    }

    /**
     * Activities that are created and not yet destroyed, so exit() can close every screen.
     */
    private val mActivities = ArrayList<Activity>()

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                mActivities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                mActivities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Closes every open screen of the app.
     */
    fun exit() {
        // Walks a copy, so removals made in onActivityDestroyed never change the list being
        // walked.
        ArrayList(mActivities).forEach { it.finish() }
    }
}
