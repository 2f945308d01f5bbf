package com.obnenor.merge.game.wheel.prefs

import android.content.Context
import com.obnenor.merge.prefs.BasePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import e.c.a.a.g_2

class WheelPrefs(context: Context, private val remoteConfig: RemoteConfig) : BasePrefs(context) {

    fun getFreeSpinLastUse(): g_2<Long> =
        rxPrefs.g("free_spin_last_use", 0L)

    /**
     * Until a count is stored, the default comes from remote config at the time of the call.
     */
    fun getFreeSpinsCount(): g_2<Int> =
        rxPrefs.e("free_spins_count", remoteConfig.wheelSpinDefaultCount)

    override fun getPreferencesName(): String = "prefs_wheel"

}
