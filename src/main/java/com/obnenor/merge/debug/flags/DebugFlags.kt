package com.obnenor.merge.debug.flags

import io.reactivex.Observable

/**
 * Fixed defaults, all false; subclasses override to read real settings.
 */
open class DebugFlags {
    private val forcePremium = false
    private val fakeRewardedImpression = false
    private val interstitialDisabled = false
    private val stageGandalf = false

    open fun isForcePremium() = forcePremium

    open fun isFakeRewardedImpression() = fakeRewardedImpression

    open fun isInterstitialDisabled() = interstitialDisabled

    open fun isStageGandalf() = stageGandalf

    /**
     * Emits once and completes, so changes are never observed.
     */
    open fun observeForcePremium(): Observable<Boolean> = Observable.just(forcePremium)

}
