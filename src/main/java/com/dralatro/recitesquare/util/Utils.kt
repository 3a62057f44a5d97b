package com.dralatro.recitesquare.util

import android.os.Build

/**
 * isBanXuePad matches any model name containing "U5", not only an exact one.
 */
object Utils {

    /**
     * True on the U5 learning pad, which has its own layouts.
     */
    @JvmStatic
    fun isBanXuePad(): Boolean = Build.MODEL.contains("U5")
}
