/*
 * Reads device state: whether an active network is available, and the hardware serial number, with
 * "unknown" as the fallback.
 */
package com.dralatro.recitesquare.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build

object Helper {

    fun isNetworkReachable(context: Context): Boolean {
        val cm: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // Having no active network counts as unreachable.
        return if (networkInfo == null) {
            false
        } else networkInfo.isAvailable
    }

    fun getSerialId(context: Context?): String {
        var serial = "unknown"
        if (context == null) {
            return serial
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val permissionCheck =
                    context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                // On Android O and later, the serial stays "unknown" if READ_PHONE_STATE isn't
                // granted. It also stays "unknown" if reading it throws.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    serial = Build.getSerial()
                }
            } else {
                serial = Build.SERIAL
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return serial
    }

}
