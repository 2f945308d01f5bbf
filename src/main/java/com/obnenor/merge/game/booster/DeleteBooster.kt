/*
 * Keeps the DELETE booster's state in step with the card decks and its stored credit. Init
 * combines whether the decks hold any card, the premium stream and the credit pref into a new
 * LimitedState. consume lowers the credit before the base class clears active and marks the
 * booster consumed.
 */
package com.obnenor.merge.game.booster

import android.annotation.SuppressLint
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.game.decks.fullCardsList
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

@SuppressLint("CheckResult")
class DeleteBooster(
    prefs: BoosterPrefs,
    premiumController: SubscriptionController,
    decksManager: DecksManager
) : BoosterController(prefs) {

    override val type = BoosterType.DELETE

    init {
        // combineLatest waits until all three sources have emitted; the premium value is ignored,
        // but each of its emissions rebuilds the state. Each rebuild is a new LimitedState, so
        // isActive resets to false.
        Observables.combineLatest(
            decksManager.decksSubject
                .map(DecksNonEmptyMapper)
                .distinctUntilChanged(),
            premiumController.observePremium(),
            prefs.boosterCredit(type).asObservable()
        ) { isNotEmpty: Boolean, _: Boolean, credit: Int ->
            LimitedState(credit, isNotEmpty)
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    setState(it)
                }
            )
    }

    override fun consume() {
        prefs.boosterCredit(type).consumeCredit()
        super.consume()
    }

    object DecksNonEmptyMapper : Function<HashMap<Int, CardDeck>, Boolean> {
        override fun apply(it: HashMap<Int, CardDeck>): Boolean {
            return it.fullCardsList().isNotEmpty()
        }
    }
}
