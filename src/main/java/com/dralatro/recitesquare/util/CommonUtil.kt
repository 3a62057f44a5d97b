/*
 * Small shared helpers: a global click throttle, dp-to-pixel conversion, span-appending builders
 * and seconds-to-clock formatting.
 */
package com.dralatro.recitesquare.util

import android.content.Context
import android.os.SystemClock
import android.text.SpannableStringBuilder
import com.google.gson.Gson

private const val SPACE_TIME = 500
/**
 * Shared by every isFastDoubleClick caller, so a tap on one view also throttles taps on all the
 * others.
 */
private var mLastClickTime: Long = 0

val gson = Gson()

fun isFastDoubleClick(delay: Int = SPACE_TIME): Boolean {
    val currentTime = SystemClock.elapsedRealtime()
    // The timestamp moves only on an accepted click, so taps inside the window don't extend it.
    // With a 500 ms delay, taps at 0, 300 and 600 ms give false, true, false.
    return if (currentTime - mLastClickTime <= delay) {
        true
    } else {
        mLastClickTime = currentTime
        false
    }
}

/**
 * Multiplies by density, which converts dp to pixels. For example, 10 at density 2.0 gives 20.
 */
fun Int.dp2px(context: Context): Int {
    return (this * context.resources.displayMetrics.density).toInt()
}


fun SpannableStringBuilder.appendX(
    text: CharSequence,
    what: Any,
    flags: Int
): SpannableStringBuilder {
    val start: Int = length
    this.append(text)
    // The span covers only the newly appended text, from the old length to the new one.
    setSpan(what, start, length, flags)
    return this
}

fun SpannableStringBuilder.appendX2(
    text: CharSequence,
    what: Any,
    what2: Any,
    flags: Int
): SpannableStringBuilder {
    val start: Int = length
    this.append(text)
    setSpan(what, start, length, flags)
    setSpan(what2, start, length, flags)
    return this
}

/**
 * 秒数据换算成00:00:00格式
 *
 * @param time 秒
 */
fun secToTime(time: Int): String {
    if (time <= 0) {
        return "00:00"
    }
    val result: String
    var second = time
    var minute = second / 60
    if (minute < 60) {
        second %= 60
        result = unitFormat(minute) + ":" + unitFormat(second)
    } else {
        var hour = minute / 60
        if (hour > 99) return "99:59:59"
        minute %= 60
        // Example: 3725 seconds gives 62 minutes, so hour 1, minute 2, second 5, formatted
        // "01:02:05". 125 seconds takes the other branch and gives "02:05".
        second = time - hour * 3600 - minute * 60
        result = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
    }
    return result
}

fun unitFormat(i: Int): String {
    return if (i in 0..9) "0$i" else "" + i
}
