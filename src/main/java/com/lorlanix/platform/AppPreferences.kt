package com.lorlanix.platform

import java.util.prefs.Preferences

/** App-wide settings kept in the user's Java preferences (node "com/lorlanix/app"). */
object AppPreferences {
    private val prefs: Preferences by lazy { Preferences.userRoot().node("com/lorlanix/app") }

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = prefs.putBoolean(key, value)
    fun get(key: String, default: String): String = prefs.get(key, default)
    fun put(key: String, value: String) = prefs.put(key, value)
}

/** Wall-clock time in milliseconds since the epoch. */
fun currentEpochMillis(): Long = System.currentTimeMillis()
