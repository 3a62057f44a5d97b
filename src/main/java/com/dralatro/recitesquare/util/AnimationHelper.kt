/*
 * Adds a press effect to views. On touch down the view sinks to zero elevation and shrinks
 * slightly; on release or cancel it springs back to full size and its original elevation. The
 * original translationZ is kept in a view tag on the first press, so the release animation knows
 * where to return. Both animations run for 100 ms with an overshoot.
 */
package com.dralatro.recitesquare.util

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import com.dralatro.recitesquare.R

fun froBig_ToSmall(view: View, isSmallView: Boolean = false) {
    try {
        val key = view.getTag(R.string.tag_key_translation_z)
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val z = view.translationZ
            // The tag is set only when it doesn't already hold a Float, so a later press can't
            // overwrite the resting value with one taken mid-animation. Example: a resting z of 8
            // is stored, a press animates 8 to 0, and a release animates back to 8.
            if (key == null || key !is Float) {
                view.setTag(R.string.tag_key_translation_z, z)
            }
            z
        } else 0f
        val animator =
            ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("translationZ", current, 0f),
                PropertyValuesHolder.ofFloat("scaleX", view.scaleX, if (isSmallView) 0.9f else 0.98f),
                PropertyValuesHolder.ofFloat("scaleY", view.scaleY, if (isSmallView) 0.9f else 0.98f)
            ).setDuration(100)
        animator.interpolator = OvershootInterpolator(3f)
        animator.start()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun froSmall_ToBig(view: View) {
    try {
        val key = view.getTag(R.string.tag_key_translation_z)
        val current: Float
        val resting = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            current = view.translationZ
            if (key is Float) key else 0f
        } else {
            current = 0f
            0f
        }
        val animator =
            ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("translationZ", current, resting),
                PropertyValuesHolder.ofFloat("scaleX", view.scaleX, 1f),
                PropertyValuesHolder.ofFloat("scaleY", view.scaleY, 1f)
            ).setDuration(100)
        animator.interpolator = OvershootInterpolator(3f)
        animator.start()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun View.setOnclickAnimation(isSmallView: Boolean = false) {
    this.setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> froBig_ToSmall(v, isSmallView)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                froSmall_ToBig(v)
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        false
    }
}

fun View.resetOnClickAnimation() {
    this.setOnTouchListener { _, _ -> false }
}
