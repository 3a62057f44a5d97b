/*
 * Shows a string resource as a long or short toast, chosen by isLong; unlike Toasty, the context
 * must not be null.
 */
package com.dralatro.recitesquare.util

import android.content.Context
import android.widget.Toast

object ToastUtil {

    @JvmStatic
    fun showToast(context: Context, resId: Int, isLong: Boolean) {
        Toast.makeText(context, resId, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
