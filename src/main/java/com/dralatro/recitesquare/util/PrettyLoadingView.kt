/*
 * Shows one of several loading, error or empty states over a content area and reports retry taps
 * to a listener. Each state method first calls reset, then shows and plays only the widgets for
 * its state. success hides the whole view. The view starts hidden.
 */
package com.dralatro.recitesquare.util

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.dralatro.recitesquare.R

class PrettyLoadingView(context: Context, attr: AttributeSet) : RelativeLayout(context, attr) {

    init {
        View.inflate(context, R.layout.layout_pretty_loading, this)
        Log.i("PrettyLoadingView", "xyz--PrettyLoadingView--init")
        findViewById<LottieAnimationView>(R.id.anim_network_error).setOnClickListener {
            if (!isFastDoubleClick()) {
                listener?.loadRetry()
            }
        }

        findViewById<View>(R.id.btn_retry).setOnClickListener {
            if (!isFastDoubleClick()) {
                listener?.loadRetry()
            }
        }

        // Hidden until a state method is called, so a freshly inflated view shows no placeholder.
        this.visibility = View.GONE
    }

    /**
     * Called by every state method except success, so earlier states never stay on screen. It also
     * pauses all four animations so hidden ones stop playing.
     */
    private fun reset() {
        this.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_retry).visibility = View.GONE
        findViewById<LinearLayout>(R.id.text_loading).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.anim_course_loading).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.anim_network_loading).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.anim_network_error).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.anim_course_empty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_missing_data).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.anim_course_loading).pauseAnimation()
        findViewById<LottieAnimationView>(R.id.anim_network_loading).pauseAnimation()
        findViewById<LottieAnimationView>(R.id.anim_network_error).pauseAnimation()
        findViewById<LottieAnimationView>(R.id.anim_course_empty).pauseAnimation()
    }

    /**
     * Only hides this view; running animations keep their state until the next reset pauses them.
     */
    fun success() {
        this.visibility = View.GONE
    }

    fun loading(isNetworkLoading: Boolean = true) {
        reset()
        if (isNetworkLoading) {
            findViewById<LottieAnimationView>(R.id.anim_network_loading).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.anim_network_loading).playAnimation()
        } else {
            findViewById<LottieAnimationView>(R.id.anim_course_loading).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.anim_course_loading).playAnimation()
        }
    }

    fun textLoading() {
        reset()
        findViewById<LinearLayout>(R.id.text_loading).visibility = View.VISIBLE
    }

    fun error() {
        reset()
        findViewById<LottieAnimationView>(R.id.anim_network_error).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.anim_network_error).playAnimation()
    }

    /**
     * Shows the retry layout with no animation, unlike error, which shows the clickable error
     * animation.
     */
    fun errorwifi() {
        reset()
        findViewById<LinearLayout>(R.id.ll_retry).visibility = View.VISIBLE
    }

    fun empty(text: String = "") {
        reset()

        // An empty text selects the animated empty state; any other text is put into tv_empty and
        // shown with the missing-data layout.
        if (text.isEmpty()) {
            findViewById<LottieAnimationView>(R.id.anim_course_empty).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.anim_course_empty).playAnimation()
        } else {
            findViewById<LinearLayout>(R.id.ll_missing_data).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_empty).text = text
        }
    }

    interface LoadingListener {
        fun loadRetry()
    }

    /**
     * Retry clicks call loadRetry here only when isFastDoubleClick returns false; while listener
     * is null they do nothing.
     */
    var listener: LoadingListener? = null

}
