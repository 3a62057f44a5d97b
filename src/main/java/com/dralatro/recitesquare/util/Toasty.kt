/*
 * Shows short toasts from text or a string resource. A null context, as a detached fragment gives,
 * makes either call return without showing anything.
 */
package com.dralatro.recitesquare.util

import android.content.Context
import android.widget.Toast

object Toasty {

    @JvmStatic
    fun showToast(context: Context?, msg: String) {
        context ?: return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context?, resId: Int) {
        context ?: return
        showToast(context, context.getString(resId))
    }
}
