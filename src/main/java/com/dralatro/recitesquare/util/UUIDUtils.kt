package com.dralatro.recitesquare.util

import android.content.Context
import java.util.UUID

object UUIDUtils {

    /**
     * A random id made on first use and kept for the life of the install.
     */
    fun getUUID(context: Context): String {
        val preference = Preference(context, "recitesquare", "uuid", "")
        // An empty stored value means none has been made yet. Clearing the app's data makes a new
        // one.
        if (preference.value.isEmpty()) {
            preference.value = UUID.randomUUID().toString()
        }
        return preference.value
    }
}
