/*
 * Builds the undo booster's state from four streams: whether more than one history snapshot
 * exists, premium status, stored credit and last-use time. Premium yields an UnlimitedState with
 * the remote-config period, and others get a LimitedState with the credit count. Either state is
 * disabled while the history holds one snapshot or none. Each combined state reaches setState on
 * the main thread.
 */
package com.obnenor.merge.game.booster

import android.annotation.SuppressLint
import com.obnenor.merge.realm.SnapshotStore
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

@SuppressLint("CheckResult")
class UndoBoosterState(
    prefs: BoosterPrefs,
    private val remoteConfig: RemoteConfig,
    historyRepository: SnapshotStore,
    private val premiumController: SubscriptionController
) : BoosterController(prefs) {
    override val type = BoosterType.UNDO

    init {
        Observable
            .combineLatest(
                historyRepository.getCountSubject().map(HistorySizeMapper).distinctUntilChanged(),
                premiumController.observePremium(),
                prefs.boosterCredit(type).asObservable(),
                prefs.lastUseTime(type).asObservable(),
                Function4 { hasItems: Boolean, isPremium: Boolean, free: Int, lastTime: Long ->
                    if (isPremium) {
                        UnlimitedState(
                            remoteConfig.unlimitedBoosterPeriod(),
                            lastTime,
                            hasItems
                        ) as BoosterState
                    } else {
                        LimitedState(free, hasItems)
                    }
                })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = this::setState)
    }


    override fun consume() {
        // Premium use stamps the time that UnlimitedState compares against its period, while other
        // uses spend one credit. Both writes feed back into the stream above.
        if (premiumController.isPremium())
            prefs.lastUseTime(type).set(System.currentTimeMillis())
        else
            prefs.boosterCredit(type).consumeCredit()

        super.consume()
    }
}
