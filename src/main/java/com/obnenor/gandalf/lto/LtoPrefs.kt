/*
 * Keeps per-name lifetime and period counters plus activation and completion times in a private
 * SharedPreferences file, each under a prefix and the name; unset values read as 0.
 */
package com.obnenor.gandalf.lto

import android.content.Context

internal class LtoPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("gandalf.lto.prefs", Context.MODE_PRIVATE)

    fun getCounter(name: String) = prefs.getInt("counter.$name", 0)

    fun getPeriodCounter(name: String) = prefs.getInt("periodCounter.$name", 0)

    fun getActivateTime(name: String): Long = prefs.getLong("activateTime.$name", 0)

    fun getCompleteTime(name: String): Long = prefs.getLong("completeTime.$name", 0)

    fun incrementCounter(name: String) {
        // Both counters rise together in separate edits, so counter 5 and period 2 become 6 and 3.
        prefs.edit().putInt("counter.$name", getCounter(name) + 1).apply()
        prefs.edit().putInt("periodCounter.$name", getPeriodCounter(name) + 1).apply()
    }

    fun resetPeriodCounter(name: String) {
        // Only the period count is zeroed, so 6 and 3 become 6 and 0.
        prefs.edit().putInt("periodCounter.$name", 0).apply()
    }

    fun setActivateTime(name: String, time: Long) {
        prefs.edit().putLong("activateTime.$name", time).apply()
    }

    fun setCompleteTime(name: String, time: Long) {
        prefs.edit().putLong("completeTime.$name", time).apply()
    }
}
