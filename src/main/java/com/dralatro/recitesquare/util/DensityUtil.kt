/*
 * Converts dp to pixels using the display density, adding 0.5 so the cast rounds: 10 dp at density
 * 1.5 gives 15.
 */
package com.dralatro.recitesquare.util

import android.content.Context

object DensityUtil {

    @JvmStatic
    fun dip2px(context: Context, dpValue: Float): Int =
        (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
}
