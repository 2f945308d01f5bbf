/*
 * Default flag set with every switch off and nothing read from storage; subclasses override the
 * open members, and observeForcePremium emits the one fixed value.
 */
package com.obnenor.merge.debug.flags

import io.reactivex.Observable

open class DebugFlags {
    private val forcePremium = false
    private val fakeRewardedImpression = false
    private val interstitialDisabled = false
    private val stageGandalf = false

    open val isForcePremium: Boolean get() = forcePremium

    open val isFakeRewardedImpression: Boolean get() = fakeRewardedImpression

    open val isInterstitialDisabled: Boolean get() = interstitialDisabled

    open val isStageGandalf: Boolean get() = stageGandalf

    open fun observeForcePremium(): Observable<Boolean> = Observable.just(forcePremium)

}
