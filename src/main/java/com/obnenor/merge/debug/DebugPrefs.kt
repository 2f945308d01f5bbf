/*
 * Exposes debug switches stored in the preference file named by preferencesName, requesting a new
 * Preference on every property access; all default to false except the stage flag.
 */
package com.obnenor.merge.debug

import android.content.Context
import com.obnenor.merge.prefs.BasePrefs
import com.f2prateek.rx.preferences2.Preference

class DebugPrefs(context: Context) : BasePrefs(context) {

    val isForcePremium: Preference<Boolean>
        get() = rxPrefs.getBoolean("ifp", false)

    val isFakeRewardedImpression: Preference<Boolean>
        get() = rxPrefs.getBoolean("fake_rewarded_imp", false)

    val isInterstitialDisabled: Preference<Boolean>
        get() = rxPrefs.getBoolean("disable_inters", false)

    /**
     * Defaults to true, unlike the other switches here.
     */
    val isStageGandalf: Preference<Boolean>
        get() = rxPrefs.getBoolean("gandalf_stage", true)

    override val preferencesName = "prefs_debug"
}
