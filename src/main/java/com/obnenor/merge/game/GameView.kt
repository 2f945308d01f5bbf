/*
 * Declares what a game presenter can ask the screen to do: lay out decks, change single cards
 * (update, add, remove, swap, move) and refresh the stack from a CardStack.Snapshot. It also
 * covers booster, wheel, store, promo and offer state, tutorial overlays and the connectivity and
 * purchase dialogs. Tutorial and highlight calls take a no-argument listener. The two cloud calls
 * report progress through the nested GameViewCallback, whose declared order is cloud start, then
 * the card change. Score display has two overloads, one for a plain Int and one for a ScoreStep.
 */
package com.obnenor.merge.game

import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.connectivity.RetryEvent
import com.obnenor.merge.game.booster.BoosterState
import com.obnenor.merge.game.booster.BoosterType
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.cards.CardStack
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.WheelState
import com.obnenor.merge.store.model.InAppProduct

interface GameView : MvpView {

    fun showPauseDialog()

    fun updateMaxScore(score: Int)

    fun updateScore(value: Int)

    /**
     * Decks come as a HashMap keyed by Int, while the per-card calls below take a separate deckNum
     * and position.
     */
    fun setDecks(decks: HashMap<Int, CardDeck>)

    fun updateCard(deckNum: Int, position: Int, card: Card)

    /**
     * withAnimation lets the caller choose whether the insertion is animated.
     */
    fun addCard(deckNum: Int, position: Int, card: Card, withAnimation: Boolean)

    fun removeCard(card: Card)

    fun swapCards(card1: Card, card2: Card)

    fun setDeckSelectable(selectableState: Boolean)

    fun updateBoosterState(type: BoosterType, state: BoosterState)

    fun forceRefreshDecks()

    fun showCombo(deckNum: Int, position: Int, bonus: Boolean)

    fun showDrops(deckNum: Int, position: Int)

    fun showCollapseFactor(deckNum: Int, position: Int, factor: Int)

    //-- Tutorial

    fun showStartTutorial(listener: () -> Unit)

    fun showSwapTutorial(listener: () -> Unit)

    fun showUndoTutorial(listener: () -> Unit)

    fun showDeleteTutorial(listener: () -> Unit)

    fun highlightSwapBoosterViews(listener: () -> Unit)

    fun highlightDeleteBoosterViews(listener: () -> Unit)

    fun isTutorialOnScreen(): Boolean

    fun hideTutorial()

    fun showBonusRefillAnimation(refillSet: RefillSet)

    fun showFreeWheelSpinDialog()

    fun updateWheelState(state: WheelState)

    fun hidePauseDialog()

    fun updateStoreViewState(visibility: Boolean)

    /**
     * The callback reports the cloud's start and then the card's update.
     */
    fun showCloudAndUpdateCard(card: Card, callback: GameViewCallback)

    /**
     * The callback reports the cloud's start and then the card's removal.
     */
    fun showCloudAndRemoveCard(card: Card, callback: GameViewCallback)

    fun moveCardToNewPosition(deckNum: Int, card: Card, newIndex: Int)

    fun onRainbowCatMerged(card: Card, deckNum: Int, position: Int)

    fun stackHideBonus(): Boolean

    fun stackShowBonus(): Boolean

    fun refreshStack(snapshot: CardStack.Snapshot)

    fun specifyPositions(deckNum: Int)

    fun updatePromoIconState(isOn: Boolean)

    fun updateLtoOffers(offers: List<LtoInfo>)

    fun showNoInternetDialog(event: RetryEvent)

    fun dismissNoInternetDialog()

    fun showIncreaseWheelResultDialog(prize: WheelPrize)

    fun showBanner(price: String, isPriceVisible: Boolean)

    fun showPurchaseResultDialog(product: InAppProduct)

    /**
     * This is an overload of updateScore(Int), and Kotlin picks it by the argument type, so
     * callers passing a ScoreStep reach this one.
     */
    fun updateScore(scoreChange: GameController.ScoreChanges.ScoreStep)

    /**
     * Carries the cloud's progress for showCloudAndUpdateCard and showCloudAndRemoveCard.
     */
    interface GameViewCallback {

        fun onCloudStarted()

        fun onCardChanged()
    }
}
