package com.obnenor.merge.debug.flags

import android.annotation.SuppressLint
import com.obnenor.merge.debug.DebugPrefs
import io.reactivex.Observable

/**
 * Every call reads the stored value, so toggles apply without a restart.
 */
@SuppressLint("CheckResult")
class DebugFlagsPrefs(private val debugPrefs: DebugPrefs) : DebugFlags() {

    override fun isForcePremium(): Boolean = debugPrefs.isForcePremium.get()

    override fun isFakeRewardedImpression(): Boolean = debugPrefs.isFakeRewardedImpression.get()

    override fun isInterstitialDisabled(): Boolean = debugPrefs.isInterstitialDisabled.get()

    override fun isStageGandalf(): Boolean = debugPrefs.isStageGandalf.get()

    /**
     * Emits the current value, then every later change.
     */
    override fun observeForcePremium(): Observable<Boolean> = debugPrefs.isForcePremium.asObservable()

}
