/*
 * Persists wheel data in the prefs_wheel preferences file. It holds the last free-spin time, which
 * defaults to 0, and the free-spin count, whose default comes from remote config.
 */
package com.obnenor.merge.game.wheel.prefs

import android.content.Context
import com.obnenor.merge.prefs.BasePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.f2prateek.rx.preferences2.Preference

class WheelPrefs(context: Context, private val remoteConfig: RemoteConfig) : BasePrefs(context) {

    val freeSpinLastUsedTime: Preference<Long>
        get() = rxPrefs.getLong("free_spin_last_use", 0L)

    /**
     * The getter builds a new Preference on each access, so the default is read from remoteConfig
     * at that moment.
     */
    val freeSpinsCount: Preference<Int>
        get() = rxPrefs.getInteger("free_spins_count", remoteConfig.wheelSpinDefaultCount)

    override val preferencesName get() = "prefs_wheel"

}
