/*
 * Persists per-event integer counts in a private SharedPreferences file, keyed as the event name,
 * a dot, then the scope key.
 */
package com.obnenor.gandalf.counter

import android.content.Context

class CounterStorage(context: Context) {

    private val prefs = context.getSharedPreferences("gandalf.counter.prefs", Context.MODE_PRIVATE)

    private fun buildKey(event: String, scopeKey: String): String {
        // For event "open" and scope key "global_clicks" this gives "open.global_clicks".
        return "$event.$scopeKey"
    }

    private fun resetKey(key: String) {
        // A reset stores zero rather than removing the key.
        writeValue(key, 0)
    }

    private fun writeValue(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getCount(event: String, scopeKey: String): Int {
        return prefs.getInt(buildKey(event, scopeKey), 0)
    }

    // Resets every stored key whose name contains the scope key
    fun resetMatchingKeys(scopeKey: String) {
        for (key in prefs.all.keys) {
            // The substring match also hits keys whose event name contains the scope key text.
            if (key.contains(scopeKey)) {
                resetKey(key)
            }
        }
    }

    fun setCount(event: String, scopeKey: String, count: Int) {
        writeValue(buildKey(event, scopeKey), count)
    }
}
