/*
 * Backs each debug flag with the matching DebugPrefs entry, so every property read returns the
 * current stored value.
 */
package com.obnenor.merge.debug.flags

import android.annotation.SuppressLint
import com.obnenor.merge.debug.DebugPrefs
import io.reactivex.Observable

@SuppressLint("CheckResult")
class DebugFlagsPrefs(private val debugPrefs: DebugPrefs) : DebugFlags() {

    override val isForcePremium: Boolean get() = debugPrefs.isForcePremium.get()

    override val isFakeRewardedImpression: Boolean get() = debugPrefs.isFakeRewardedImpression.get()

    override val isInterstitialDisabled: Boolean get() = debugPrefs.isInterstitialDisabled.get()

    override val isStageGandalf: Boolean get() = debugPrefs.isStageGandalf.get()

    /**
     * Unlike the base class, this stream also reports later changes to the stored premium flag.
     */
    override fun observeForcePremium(): Observable<Boolean> = debugPrefs.isForcePremium.asObservable()

}
