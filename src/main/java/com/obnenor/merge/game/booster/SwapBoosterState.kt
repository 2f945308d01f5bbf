/*
 * Derives the swap booster's state from whether all decks together hold at least two cards, from
 * premium status and from stored credit, and delivers each LimitedState to setState on the main
 * thread. Here premium never yields an unlimited state, and every use spends a credit.
 */
package com.obnenor.merge.game.booster

import android.annotation.SuppressLint
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

@SuppressLint("CheckResult")
class SwapBoosterState(
    prefs: BoosterPrefs,
    premiumController: SubscriptionController,
    decksManager: DecksManager
) : BoosterController(prefs){
    override val type: BoosterType = BoosterType.SWAP

    init {
        Observable
            .combineLatest(
                decksManager.decksSubject.map(MultiDeckMapper).distinctUntilChanged(),
                premiumController.observePremium(),
                prefs.boosterCredit(type).asObservable(),
                DeckStateCombiner()
            )
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = this::setState)
    }


    override fun consume() {
        prefs.boosterCredit(type).consumeCredit()
        super.consume()
    }
}
