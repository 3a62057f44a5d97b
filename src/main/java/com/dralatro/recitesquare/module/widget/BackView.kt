/*
 * A title bar with a back button. setTitle sets the text, picks a dark or light look, and stores
 * the callback that both the back area and the title text run when tapped. getTitle reads the text
 * back.
 */
package com.dralatro.recitesquare.module.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dralatro.recitesquare.R

class BackView(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Null until setTitle passes a callback, so taps before then do nothing. Each setTitle call
     * replaces it, and leaving out onClick clears it.
     */
    private var onClick: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.layout_back, this)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { onClick?.invoke() }
        findViewById<TextView>(R.id.tv_back_title).setOnClickListener { onClick?.invoke() }
    }

    fun setTitle(
        title: String,
        blackTheme: Boolean = true,
        onClick: (() -> Unit)? = null
    ) {
        this.onClick = onClick
        findViewById<TextView>(R.id.tv_back_title).text = title
        // Only one of the two back icons is shown. INVISIBLE rather than GONE keeps the hidden
        // icon's layout space.
        if (blackTheme) {
            findViewById<ImageView>(R.id.btn_back_black).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btn_back_white).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_back_title).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_black_27
                )
            )
        } else {
            findViewById<ImageView>(R.id.btn_back_black).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.btn_back_white).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_back_title).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_white
                )
            )
        }
    }

    fun getTitle() = findViewById<TextView>(R.id.tv_back_title).text.toString()

}
