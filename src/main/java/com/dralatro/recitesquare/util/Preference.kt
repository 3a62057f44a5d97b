/*
 * Wraps one key of a named SharedPreferences file as a typed value. Reads go through
 * findPreference, which picks the getter from the runtime type of default. Writes go through
 * putPreference, which picks the editor method from the value's type. The companion builds three
 * String preferences, two of which share the "recitesquare" file.
 */
package com.dralatro.recitesquare.util

import android.content.Context
import android.content.SharedPreferences

class Preference<T>(
    val context: Context,
    val preferenceName: String,
    val name: String,
    val default: T
) {
    /**
     * Opened on first access, so constructing a Preference does not touch storage.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    }

    /**
     * Reads or saves the value stored under [name] in sharedPreferences;
     * null values are not saved.
     */
    var value: T
        @Suppress("UNCHECKED_CAST")
        get() = findPreference(name, default)
        set(value) {
            value ?: return
            putPreference(name, value)
        }

    private fun <U> findPreference(name: String, default: U): U {
        val res: Any = with(sharedPreferences) {
            // The type of default, not the stored data, selects the getter: for example, default
            // "" calls getString. Any type other than Long, String, Int, Boolean or Float throws.
            when (default) {
                is Long -> getLong(name, default)
                is String -> getString(name, default)
                is Int -> getInt(name, default)
                is Boolean -> getBoolean(name, default)
                is Float -> getFloat(name, default)
                // Here you are in unexpected situation
                else -> throw IllegalArgumentException("This rawType can not be saved")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return res as U
    }

    private fun <U> putPreference(name: String, value: U) = with(sharedPreferences.edit()) {
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            // Here you are in unexpected situation
            else -> throw IllegalArgumentException("This rawType can not be saved")
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later read sees the new value right away.
        apply()
    }

    companion object {
        fun month(context: Context): Preference<String> =
            Preference(context, "month", "month", "")

        fun token(context: Context): Preference<String> =
            Preference(context, "recitesquare", "token", "")

        fun location(context: Context): Preference<String> =
            Preference(context, "recitesquare", "location", "")
    }
}
