package com.sytarel.ocean

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * App-private store for the identity values that the page hands to the app and that the startup
 * bootstrap gives back to the page.
 */
object SecurePrefs {
    private const val FILE_NAME = "sytarel_secure_prefs"
    private const val MIGRATED_KEY = "__migrated_from_default_prefs__"
    /**
     * The identity values MainActivity's startup bootstrap reads; the page may store each of them.
     */
    val IDENTITY_KEYS = listOf(
        "sytarel_android_school_id",
        "sytarel_apple_id",
        "sytarel_linked_fb_id",
        "sytarel_session_proof"
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String, defaultValue: String?): String? =
        prefs(context).getString(key, defaultValue)

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    /**
     * Moves the identity keys once from the default SharedPreferences, where earlier versions kept
     * them; the marker keeps later calls from moving anything again.
     */
    @Suppress("DEPRECATION")
    fun ensureMigrated(context: Context) {
        val target = prefs(context)
        if (target.getBoolean(MIGRATED_KEY, false)) return
        val legacy = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val targetEditor = target.edit()
        val legacyEditor = legacy.edit()
        IDENTITY_KEYS.forEach { key ->
            val value = legacy.getString(key, null) ?: return@forEach
            if (!target.contains(key)) targetEditor.putString(key, value)
            legacyEditor.remove(key)
        }
        targetEditor.putBoolean(MIGRATED_KEY, true).apply()
        legacyEditor.apply()
    }
}
