/*
 * Gives the default SharedPreferences index operators. prefs["access"] = token stores with
 * apply(), which writes to disk in the background. prefs["access", ""] reads a string and falls
 * back to the default when null comes back.
 */
package com.talnetec.vuelatv.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceHelper {

    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    operator fun SharedPreferences.set(key: String, value: String) =
        edit().putString(key, value).apply()

    operator fun SharedPreferences.get(key: String, defaultValue: String): String =
        getString(key, defaultValue) ?: defaultValue
}
