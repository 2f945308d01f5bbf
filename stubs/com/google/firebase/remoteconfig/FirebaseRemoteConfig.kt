// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (no remote config server here): values
// are the defaults set in the app; a fetch reaches no server, so it activates nothing new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, Any>()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        values.putAll(defaults)
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    /**
     * Only Number defaults count here, where the real getLong also parses string values; those
     * give 0 here.
     */
    fun getLong(key: String): Long = (values[key] as? Number)?.toLong() ?: 0L

    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
