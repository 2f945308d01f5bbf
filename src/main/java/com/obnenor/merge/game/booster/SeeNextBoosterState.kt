/*
 * Tracks the see-next booster by merging premium status, stored credit and last-use time into one
 * BoosterState, which is computed off the main thread and handed to setState on the main thread.
 * Premium users get an UnlimitedState that takes its period from remote config, and everyone else
 * gets a LimitedState holding the credit count. consume writes to the same preferences the stream
 * observes, so the state refreshes without further calls.
 */
package com.obnenor.merge.game.booster

import android.annotation.SuppressLint
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

@SuppressLint("CheckResult")
class SeeNextBoosterState(
    prefs: BoosterPrefs,
    private val remoteConfig: RemoteConfig,
    private val premiumController: SubscriptionController
) : BoosterController(prefs) {
    override val type: BoosterType = BoosterType.SEE_NEXT

    init {
        Observable.combineLatest(
            premiumController.observePremium(),
            prefs.boosterCredit(type).asObservable(),
            prefs.lastUseTime(type).asObservable(),
            Function3 { isPremium: Boolean, free: Int, lastTime: Long ->
                if (isPremium)
                    UnlimitedState(
                        remoteConfig.unlimitedBoosterPeriod(),
                        lastTime
                    ) as BoosterState
                else
                    LimitedState(free)
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = this::setState)
    }

    override fun consume() {
        // For premium, a use stamps the current time, which keeps isExpired false until the period
        // passes; otherwise it spends a credit.
        if (premiumController.isPremium())
            prefs.lastUseTime(type).set(System.currentTimeMillis())
        else
            prefs.boosterCredit(type).consumeCredit()
        super.consume()
    }
}
