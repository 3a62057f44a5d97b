package com.dralatro.recitesquare

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dralatro.recitesquare.module.controller.activity.PersonalActivity
import com.dralatro.recitesquare.module.controller.activity.PoetryActivity
import com.dralatro.recitesquare.module.controller.activity.SquareActivity

/**
 * Opens the screen for an action. The bundle's values travel as query parameters of the intent's
 * data URI, where the screens read them.
 */
object IDManager {

    fun dispatch(context: Context?, action: String, bundle: Bundle? = null) {
        context ?: return
        val target = when (action) {
            "ACTION_SQUARE" -> SquareActivity::class.java
            "ACTION_POETRY" -> PoetryActivity::class.java
            "ACTION_RECITE_PERSONAL" -> PersonalActivity::class.java
            else -> null
        }
        val intent = if (target != null) {
            val uri = Uri.Builder().scheme("recitesquare").authority(action)
            bundle?.keySet()?.forEach { uri.appendQueryParameter(it, bundle.get(it)?.toString()) }
            Intent(context, target).setData(uri.build())
        } else if (action == "ACTION_PERSONAL") {
            // Sign-in lives in the personal-centre app.
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.dralatro.personalsetting")
        } else {
            return
        }
        // Needed because the context need not be an activity; starting from the application
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // A failed start, such as ActivityNotFoundException when the other package is missing,
            // is only printed; the caller is not told.
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
