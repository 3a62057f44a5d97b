/*
 * Runs the callback only while refreshPersonalActivity is set, clearing the flag after every
 * check.
 */
package com.dralatro.recitesquare.util

object RefreshUtil {

    var refreshPersonalActivity = false

    fun onRefreshPersonalActivity(func: () -> Unit) {
        if (refreshPersonalActivity) {
            func()
        }
        refreshPersonalActivity = false
    }
}
