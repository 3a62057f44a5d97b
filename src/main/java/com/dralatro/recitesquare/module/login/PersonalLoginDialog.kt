/*
 * A login dialog that can't be cancelled and offers two buttons. Login passes the context and
 * "ACTION_PERSONAL" to IDManager, then dismisses the dialog. Finish calls the app's exit.
 * Instances come from Builder.build.
 */
package com.dralatro.recitesquare.module.login

import android.app.Dialog
import android.content.Context
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.dralatro.recitesquare.IDManager
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.ReciteSquareApp

class PersonalLoginDialog private constructor(
    private val mBuilder: Builder,
    val style: Int
) : Dialog(mBuilder.context, style) {

    init {
        setContentView(R.layout.dialog_personal_login)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // The root consumes every touch, so taps don't reach anything beneath. Together with the
        // two cancel flags, this leaves the buttons as the way to close the dialog.
        findViewById<ConstraintLayout>(R.id.root).setOnTouchListener { _, _ -> true }
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            IDManager.dispatch(context, "ACTION_PERSONAL")
            dismiss()
        }
        findViewById<Button>(R.id.btn_finish).setOnClickListener {
            ReciteSquareApp.INSTANCE.exit()
        }
    }

    class Builder(val context: Context) {

        fun build(style: Int = R.style.Dialog) = PersonalLoginDialog(this, style)

    }

}
