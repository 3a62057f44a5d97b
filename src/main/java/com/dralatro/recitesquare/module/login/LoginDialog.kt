/*
 * Modal dialog shown when a token request fails, offering to exit the app or retry. It can only be
 * built through Builder, which carries the context and the onRetry hook. Retry dismisses the
 * dialog and then hands it to that hook, and show() picks the message by whether the network is
 * reachable.
 */
package com.dralatro.recitesquare.module.login

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.ReciteSquareApp
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.setOnclickAnimation

class LoginDialog private constructor(private val mBuilder: Builder, val style: Int) : Dialog(mBuilder.context, style) {

    init {
        setContentView(R.layout.dialog_check)

        // Back press and outside taps cannot close it, so exit or retry are the only ways out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Swallow touches so the dialog content cannot be dismissed by tapping
        findViewById<ConstraintLayout>(R.id.view_personal_login).setOnTouchListener { _, _ -> true }

        findViewById<Button>(R.id.btn_finish_app).setOnclickAnimation(true)
        findViewById<Button>(R.id.btn_finish_app).setOnClickListener {
            ReciteSquareApp.INSTANCE.exit()
        }

        findViewById<Button>(R.id.btn_retry).setOnclickAnimation(true)
        findViewById<Button>(R.id.btn_retry).setOnClickListener(View.OnClickListener {
            dismiss()
            mBuilder.onRetry?.invoke(this)
        })
    }

    class Builder(val context: Context) {
        var onRetry: ((LoginDialog) -> Unit)? = null

        fun build(@StyleRes style: Int = R.style.Dialog): LoginDialog {
            return LoginDialog(this, style)
        }
    }

    /**
     * The text is chosen on every show: a reachable network means the login itself failed,
     * otherwise the network error text is shown.
     */
    override fun show() {
        super.show()
        if (Helper.isNetworkReachable(mBuilder.context)) {
            findViewById<TextView>(R.id.tv_login).text = mBuilder.context.resources.getString(R.string.login_error)
        } else {
            findViewById<TextView>(R.id.tv_login).text = mBuilder.context.resources.getString(R.string.net_error2)
        }
    }

}
