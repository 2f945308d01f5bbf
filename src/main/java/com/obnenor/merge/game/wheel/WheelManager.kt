/*
 * Keeps the wheel's free-spin count and last-use time in stored preferences and turns them into
 * wheel state for the UI. Prize rolls depend on premium status. Consuming a spin lowers the count,
 * never below zero, and always stamps the current time as the last use. Adding spins raises the
 * count. observeWheelState merges premium status, count and last-use time into one stream of
 * states.
 */
package com.obnenor.merge.game.wheel

import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.wheel.model.LimitedState
import com.obnenor.merge.game.wheel.model.UnlimitedState
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.WheelState
import com.obnenor.merge.game.wheel.prefs.WheelPrefs
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.Observable
import io.reactivex.functions.Function3

class WheelManager(
        private val prefs: WheelPrefs,
        private val remoteConfig: RemoteConfig,
        private val premiumController: SubscriptionController) {

    val freeSpinsCount: Int get() = prefs.freeSpinsCount.get()

    private val isPremium get() = premiumController.isPremium()

    fun rollPrize(): WheelPrize {
        return WheelPrize.roll(isPremium)
    }

    fun consumeFreeSpin() {
        // The guard stops the count at zero, but the timestamp below is still written when no spin
        // was left, and that time is the lastUse that UnlimitedState receives.
        if (freeSpinsCount > 0) {
            prefs.freeSpinsCount.set(freeSpinsCount - 1)
        }

        prefs.freeSpinLastUsedTime.set(System.currentTimeMillis())
    }

    // Premium users without free spins left get a time-based state instead of a spin count
    fun observeWheelState(): Observable<WheelState> =
            Observable.combineLatest(
                    premiumController.observePremium(),
                    prefs.freeSpinsCount.asObservable(),
                    prefs.freeSpinLastUsedTime.asObservable(),
                    Function3<Boolean, Int, Long, WheelState> { isPremium, freeSpinsCount, lastUse ->
                        when {
                            // Branch order matters: a positive count wins over premium, so premium
                            // users spend their stored spins first, and a non-premium user with no
                            // spins gets LimitedState(0).
                            freeSpinsCount > 0 -> LimitedState(freeSpinsCount)
                            isPremium -> UnlimitedState(lastUse, remoteConfig.freeSpinCooldown())
                            else -> LimitedState(freeSpinsCount)
                        }
                    })
                    .distinctUntilChanged()

    fun addFreeSpins(count: Int? = null) {
        // With freeSpinsPerVideo() returning 3, a premium user gets 6 and others get 3; a passed
        // count skips both branches and is added as given.
        val addAmount = count ?: if (isPremium) {
            remoteConfig.freeSpinsPerVideo() * 2
        } else {
            remoteConfig.freeSpinsPerVideo()
        }

        // The count is read and then set in two separate steps, and the new value reaches
        // observeWheelState subscribers through the count observable.
        prefs.freeSpinsCount.set(freeSpinsCount + addAmount)
    }
}
