/*
 * Runs a merge-card game. It moves the game through start, idle and finish states, and applies
 * each player action: placing the stack card into a deck, the swap, delete and undo boosters,
 * wheel prizes and revive. Each action follows the same path. It first checks that the game is
 * running, then changes decks through DecksManager and records every insert, swap, delete and
 * merge in one ModificationQueue. It then cascades merges, updates score and level, saves a
 * GameSnapshot for undo and resume, publishes the queue on uiUpdates, and lets endTurn detect game
 * over. The score counter, the history store and the locked flag are shared by all actions.
 */
package com.obnenor.merge.game

import android.util.SparseArray
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.realm.SnapshotStore
import com.obnenor.merge.realm.toSnapshot
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.booster.BoosterType
import com.obnenor.merge.game.decks.DeckHintsBuilder
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.game.decks.IdGenerator
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.game.decks.StartCondition
import com.obnenor.merge.game.decks.ModificationQueue
import com.obnenor.merge.game.decks.fullCardsList
import com.obnenor.merge.game.level.LevelPopupCoordinator
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.cards.CardLocation
import com.obnenor.merge.game.cards.CardStack
import com.obnenor.merge.game.trick.DirtyTrick
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.model.GameSnapshot
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Closeable: close closes the history store and ends the subscriptions made in init, so it must be
 * the last call on an instance.
 */
class GameController(
    private val rxPrefs: GamePrefs,
    private val gameScore: ScoreCounter,
    private val gameCondition: StartCondition,
    private val boostersManager: BoosterManager,
    private val decksManager: DecksManager,
    private val stackQueue: CardStack,
    private val historyStorage: SnapshotStore,
    private val levelsManager: LevelPopupCoordinator,
    private val analytics: AnalyticsTracker,
    private val dirtyTrickHelper: DirtyTrick,
    private val remoteConfig: RemoteConfig,
    private val reviveRules: DeckHintsBuilder,
) : Closeable {


    /**
     * When true, undo does not restore a snapshot. It only clears the bonus stack and returns to
     * idle. setIdle sets it back to false.
     */
    private var locked: Boolean = false

    /**
     * Holds the two subscriptions made in init until close disposes them.
     */
    private val disposables = CompositeDisposable()

    /**
     * This is the same subject that init observes, so any condition gameCondition pushes reaches
     * both the UI and the reset logic.
     */
    val gameStates: BehaviorSubject<StartCondition.Condition>
        get() = gameCondition.conditionSubject

    /**
     * Completed in close together with uiUpdates, scoreChanges and busySubject.
     */
    val stackEvents = stackQueue.snapshots
    /**
     * Each player action publishes one queue that holds all of its inserts, swaps, deletes and
     * merges, so the UI can animate them in order.
     */
    val uiUpdates = PublishSubject.create<ModificationQueue>()
    /**
     * A BehaviorSubject, so a late subscriber still receives the latest score.
     */
    val scoreChanges = BehaviorSubject.create<ScoreChanges>()
    /**
     * In this class, only setIdle emits on it, and it emits false.
     */
    val busySubject = PublishSubject.create<Boolean>()
    /**
     * Fires once for each collapse in which both cards are worth at least 10 or are maxed (see
     * onCardCollapsed).
     */
    val mergeSubject = PublishSubject.create<Unit>()
    /**
     * Receives card counts from updateProgress.
     */
    val sizeSubject = PublishSubject.create<Int>()
    // The bonus (third) stack card shows while the see-next booster is available.
    val bonusCardShown = boostersManager.observeBooster(BoosterType.SEE_NEXT).map { it.isAvailable() }

    val score: Int
        get() = gameScore.counter

    /**
     * Written only by resetGame, so during a run it can be lower than the current score.
     */
    val maxScore: Int
        get() = rxPrefs.maxScore.get()

    /**
     * Holds the last non-negative score increase from setScore. For example, going from 120 to 150
     * stores 30, and going from 150 to 100 stores 0.
     */
    private val pendingScore = AtomicInteger(0)





    /**
     * restoreCondition runs before the subscription. If the subject already holds a value,
     * subscribe delivers it at once, which can start a reset before the saved game is loaded.
     */
    init {
        restoreCondition()
        gameCondition.conditionSubject
            .distinctUntilChanged()
            .subscribe {
                when (it) {
                    // A START condition always wipes the board, the score and the history.
                    StartCondition.Condition.START -> resetGame()

                    StartCondition.Condition.IDLE -> {
                        // Idle never lasts: it is immediately moved on to running.
                        gameCondition.begin()
                    }
                    else -> { }
                }
            }
            .addTo(disposables)

        // The number of saved snapshots drives the stack's boost state. distinctUntilChanged skips
        // saves that leave the count unchanged.
        historyStorage.getCountSubject()
            .distinctUntilChanged()
            .subscribe {
                stackQueue.updateBoost(it)
            }
            .addTo(disposables)

        // Runs last, so that both subscriptions are active while the snapshot is restored.
        restoreSavedGame()
    }


    

    fun hasMaxScore(): Boolean = rxPrefs.maxScore.get() > 0


    /**
     * Depends only on how many snapshots the history store holds, not on whether the undo booster
     * is available.
     */
    fun canUndo(): Boolean = historyStorage.hasMultipleSnapshots()

    /**
     * Captures the score, the three stack cards and every deck. This is enough for restoreSnapshot
     * to rebuild the board.
     */
    private fun buildSnapshot(): GameSnapshot {
        return GameSnapshot().apply {
            score = gameScore.counter
            firstTile = stackQueue.currentCard.toSnapshot()
            secondTile = stackQueue.nextCard.toSnapshot()
            thirdTile = stackQueue.bonusCard.toSnapshot()
            decksManager.saveToSnapshot(this)
        }
    }

    /**
     * Returns true only when decksManager.isGameOver() is false; when it is true, the condition is
     * moved to finished first. Callers such as isIdle therefore change game state just by asking.
     */
    private fun endTurn(): Boolean {
        val gameOver = decksManager.isGameOver()
        if (gameOver) {
            gameCondition.finish()
        }
        return !gameOver
    }

    /**
     * Called when a move starts, when the game resets and when a locked undo runs.
     */
    private fun setIdle() {
        locked = false
        busySubject.onNext(false)
    }

    /**
     * On launch, restores the latest snapshot without the undo animation. If no snapshot exists,
     * it publishes the current score and stack so that subscribers still get initial values.
     */
    private fun restoreSavedGame() {
        val savedGameSnapshot = historyStorage.loadLatest()
        if (savedGameSnapshot != null) {
            restoreSnapshot(savedGameSnapshot, false)
            // The snapshot was saved while see-next was in use. The booster is refunded, and the
            // snapshot is rewritten without its booster mark so that a later launch does not
            // refund it a second time.
            if (savedGameSnapshot.booster == BoosterType.SEE_NEXT.code) {
                stackQueue.resetBonusStack()
                boostersManager.refillFromSnapshot(savedGameSnapshot)
                savedGameSnapshot.resetBooster()
                historyStorage.upsertSnapshot(savedGameSnapshot)
            }
        } else {
            emitScore(ScoreChanges(gameScore.counter))
            stackQueue.publish()
        }
    }

    // emits the card count once it reaches 40% of the maximum, while it is still below 40
    private fun updateProgress() {
        // For example, with maxCardsCount 50 the threshold is 20, so counts 20 to 39 are emitted.
        // With maxCardsCount 100 the threshold is 40, so nothing is ever emitted.
        val threshold = remoteConfig.maxCardsCount() * 40 / 100
        val cardCount = decksManager.decks.fullCardsList().size
        if (threshold <= cardCount && 40 > cardCount) {
            sizeSubject.onNext(cardCount)
        }
    }

    /**
     * The booster code marks which booster produced this state. undo and restoreSavedGame read the
     * mark to refund that booster.
     */
    private fun saveHistory(booster: BoosterType?) {
        val snapshot = buildSnapshot()
        if (booster != null) {
            snapshot.booster = booster.code
        }
        historyStorage.saveSnapshot(snapshot)
    }

    /**
     * Called for every collapse during cascades. Only pairs in which each card is worth at least
     * 10 or is maxed count. For example, 10 with 12 adds an empty stack card and logs true. A
     * maxed 7 with 10 adds no empty card and also logs true. 10 with 10 logs false.
     */
    private fun onCardCollapsed(main: Card, dragged: Card) {
        if ((main.value >= 10 || main.isMaxed) && (dragged.value >= 10 || dragged.isMaxed)) {
            if (main.value >= 10 && dragged.value >= 10) {
                stackQueue.addEmptyCard()
            }
            mergeSubject.onNext(Unit)
            analytics.logRainbowCatCreated(main.value != 10 || dragged.value != 10)
            historyStorage.deleteAll() // if got here, no returns to this tile
        }
    }


    private fun restoreCondition() {
        gameCondition.restore()
    }

    /**
     * The order is stack, then decks, then the refresh event, then the score. The UI redraws the
     * board before the restored score is emitted.
     */
    private fun restoreSnapshot(snapshot: GameSnapshot, isUndo: Boolean) {
        stackQueue.restore(snapshot)
        decksManager.restoreFromSnapshot(snapshot)
        emitUpdate(isUndo)
        applySnapshotScore(snapshot)
    }

    private fun applySnapshotScore(snapshot: GameSnapshot) {
        gameScore.counter = snapshot.score
        emitScore(ScoreChanges(gameScore.counter))
    }

    private fun updateMaxScore(newScore: Int) {
        if (rxPrefs.maxScore.get() < newScore) {
            rxPrefs.maxScore.set(newScore)
        }
    }

    /**
     * A card at index 0 checks the card after it, and any other card checks the card before it.
     * For example, if a card sits at index 2 and the card at index 1 is finished, the card at
     * index 2 loses isReady.
     */
    private fun resetNeighborFlag(deck: CardDeck, currentCard: Card, indexInDeck: Int) {
        if (indexInDeck == 0) {
            val nextCard = deck.cards.getOrNull(indexInDeck + 1)
            if (nextCard?.isFinished == true) {
                currentCard.isReady = false
            }
        } else {
            val previousCard = deck.cards.getOrNull(indexInDeck - 1)
            if (previousCard?.isFinished == true) {
                currentCard.isReady = false
            }
        }
    }

    /**
     * Repeats collapseAll until a pass makes no change. The score and amount objects are passed
     * in, so several calls, such as the two per deck in trySwap, add up one running total. The
     * default score is built from the counter at call time. A null deck does nothing.
     */
    private fun cascadeDeck(
        deck: CardDeck?,
        modification: ModificationQueue? = null,
        score: ScoreChanges = ScoreChanges(gameScore.counter), //initialize score here with current counter
        amount: AtomicInteger = AtomicInteger(0), //initialize mergeCounter here
        fromIndex: Int? = null
    ) {
        deck ?: return
        val modification = modification ?: ModificationQueue()
        while (deck.collapseAll(
                score,
                modification,
                amount,
                fromIndex
            ) { main: Card, dragged: Card ->
                onCardCollapsed(main, dragged)
            }) {
            // skipEmit is true, so the score is not emitted on each pass, but level changes and
            // bonus cards still run for every pass.
            setScore(score.score, skipEmit = true, skipLevel = false)
        }
    }

    /**
     * A bonus card is added each time the score crosses a multiple of scorePerBonusCard. For
     * example, with a value of 1000, going from 1900 to 3100 gives was 1 and become 3, so two
     * cards are added. A decrease adds none. skipLevel suppresses both the level callback and the
     * bonus cards.
     */
    private fun setScore(
        newScore: Int,
        skipEmit: Boolean,
        skipLevel: Boolean
    ) {
        val oldScore = gameScore.counter
        gameScore.counter = newScore
        pendingScore.set(max(newScore - oldScore, 0))
        if (!skipEmit) {
            emitScore(ScoreChanges(newScore))
        }
        if (!skipLevel) {
            levelsManager.onLevelChanged(oldScore, newScore)
            val scorePerBonusCard = remoteConfig.scorePerBonusCard()

            val was = oldScore / scorePerBonusCard
            val become = gameScore.counter / scorePerBonusCard
            if (was < become) {
                val steps = become - was
                repeat(steps) {
                    addNextCard()
                }
            }
        }
    }

    /**
     * The maximum score is saved before the score is zeroed. The card ids are reset before the
     * history is cleared and the new decks are filled. The snapshot saved at the end becomes the
     * only undo point.
     */
    private fun resetGame() {
        dirtyTrickHelper.resetCounter()
        updateMaxScore(gameScore.counter)
        decksManager.refillAllDecks()
        setScore(0, skipEmit = false, skipLevel = false)

        IdGenerator.reset()
        historyStorage.deleteAll()
        stackQueue.reset()
        levelsManager.resetPopup()
        setIdle()
        emitUpdate(false)
        decksManager.fillDecks(remoteConfig.initialDecks())
        saveHistory(null)
    }

    private fun addNextCard() {
        addCard(Card.createDefault())
    }

    /**
     * If the last card is finished, it is not removed: its countdown ticks instead. Any other last
     * card is deleted. Both cases cascade and publish. An empty deck returns false. Game over is
     * still checked, even when nothing was removed.
     */
    private fun removeLastCard(deckNum: Int): Boolean {
        if (!gameCondition.isRunning()) return false

        val deck = decksManager.getDeck(deckNum) ?: return false
        val modification = ModificationQueue()
        val index = deck.cards.lastIndex
        var removed = false
        deck.cards.getOrNull(index)?.let { cardToRemove ->
            if (cardToRemove.isFinished) {
                cardToRemove.tickCountdown()
                modification.addBoosterBlackDelete(cardToRemove)
            } else {
                deck.removeCard(index)?.let { result ->
                    modification.addBoosterDelete(result)
                }
            }
            cascadeDeck(deck, modification)
            uiUpdates.onNext(modification)
            removed = true
        }
        endTurn()
        return removed
    }



    private fun refreshBoard() {
        stackQueue.observeDirtyTricks()
        updateProgress()
    }

    /**
     * Swaps card contents in place with copyFrom, so each Card object stays at its position while
     * the UI gets a swap event and then a 500 ms delay. Each deck cascades first from the swapped
     * position (when it is above 0) and then from the start. An out-of-range position throws
     * inside try: the error is printed and the method returns false. finally checks game over
     * again in every case.
     */
    private fun trySwap(firstPosition: CardLocation, secondPosition: CardLocation): Boolean {
        if (!gameCondition.isRunning()) return false
        if (endTurn()) {
            try {
                val modification = ModificationQueue()

                val firstDeck = decksManager.getDeck(firstPosition.deckNum) ?: return false
                val card1 = firstDeck.cards[firstPosition.cardPosition]

                val secondDeck = decksManager.getDeck(secondPosition.deckNum) ?: return false
                val card2 = secondDeck.cards[secondPosition.cardPosition]


                modification.addSwap(card1, card2)
                modification.addDelay(500)

                val firstCopy = card1.copy()
                card1.copyFrom(card2)
                card2.copyFrom(firstCopy)


                if (card1.isMaxed) {
                    resetNeighborFlag(firstDeck, card1, firstPosition.cardPosition)
                }
                if (card2.isMaxed) {
                    resetNeighborFlag(secondDeck, card2, secondPosition.cardPosition)
                }
                val scoreChanges = ScoreChanges(gameScore.counter)

                val firstDeckCount = AtomicInteger(0)
                val secondDeckCount = AtomicInteger(0)
                decksManager.getDeck(firstPosition.deckNum)?.let {
                    if (firstPosition.cardPosition > 0) {
                        cascadeDeck(it, modification, scoreChanges, firstDeckCount, firstPosition.cardPosition)
                    }
                    cascadeDeck(it, modification, scoreChanges, firstDeckCount, null)
                }
                decksManager.getDeck(secondPosition.deckNum)?.let {
                    if (secondPosition.cardPosition > 0) {
                        cascadeDeck(it, modification, scoreChanges, secondDeckCount, secondPosition.cardPosition)
                    }
                    cascadeDeck(it, modification, scoreChanges, secondDeckCount, null)
                }
                uiUpdates.onNext(modification)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                endTurn()
            }
        }
        return false
    }

    /**
     * PLUS_500 saves through addScore, and RAINBOW saves through commitSave. The booster prizes
     * only refill a booster and do not save.
     */
    fun applyWheelPrize(prize: WheelPrize) {
        when (prize) {
            WheelPrize.PLUS_500 -> {
                addScore(500)
            }
            WheelPrize.UNDO -> {
                boostersManager.refillBooster(BoosterType.UNDO)
            }
            WheelPrize.SWAP -> {
                boostersManager.refillBooster(BoosterType.SWAP)
            }
            WheelPrize.DELETE -> {
                boostersManager.refillBooster(BoosterType.DELETE)
            }
            WheelPrize.SWAP_X2 -> {
                boostersManager.refillBooster(BoosterType.SWAP, 2)
            }
            WheelPrize.DELETE_X2 -> {
                boostersManager.refillBooster(BoosterType.DELETE, 2)
            }
            WheelPrize.RAINBOW -> {
                stackQueue.addCard(Card.createDefault())
                commitSave()
            }
            else -> { /*do nothing*/
            }
        }
    }

    /**
     * For each card whose advance returns true, tries to merge it with the previous card and then
     * with the next one. tryCollapse always receives the higher index first. For example, at index
     * 3 it tries (3,2) and then (4,3). Score is written straight to the counter, bypassing
     * setScore, so no level change or bonus card happens here.
     */
    private fun mergeDeck(
        deckId: Int,
        modificationQueue: ModificationQueue
    ) {
        val deck = decksManager.getDeck(deckId) ?: return
        val changeScope: MutableList<Card> = deck.cards
        val outScore = ScoreChanges(gameScore.counter)
        var index = 0
        changeScope.forEach {card ->
            if (card.advance(false)) {
                val prevIndex = index.dec()
                var scoreChanged = changeScope.getOrNull(prevIndex)?.let { slaveCard ->
                    card.canMergeWith(slaveCard) && deck.tryCollapse(index, prevIndex, AtomicInteger(0), outScore, modificationQueue) { main: Card, dragged: Card ->
                        onCardCollapsed(main, dragged)
                    }
                } ?: false
                if (!scoreChanged) {
                    val nextIndex = index.inc()
                    scoreChanged = changeScope.getOrNull(nextIndex)?.let { slaveCard ->
                        card.canMergeWith(slaveCard) && deck.tryCollapse(nextIndex, index, AtomicInteger(0), outScore, modificationQueue) { main: Card, dragged: Card ->
                            onCardCollapsed(main, dragged)
                        }
                    } ?: false
                }
                if (!scoreChanged) {
                    card.emitTimestamp()
                }
                gameScore.counter = outScore.score
            }
            index++
        }
    }

    private fun emitUpdate(isUndo: Boolean) {
        val state = ModificationQueue()
        state.addRefresh(isUndo)
        uiUpdates.onNext(state)
    }

    private fun emitScore(changes: ScoreChanges) {
        scoreChanges.onNext(changes)
    }

    /**
     * Only the first two selected positions are used. The booster is spent and history is saved
     * only if trySwap succeeds.
     */
    fun useSwap() {
        if (!gameCondition.isRunning()) return
        val boosterCode = BoosterType.SWAP
        if (boostersManager.isBoosterActive(boosterCode)) {
            val selectedPositions = decksManager.getCardPositions()
            if (selectedPositions.size > 1) {
                if (trySwap(
                        selectedPositions[0],
                        selectedPositions[1]
                    )) {
                    boostersManager.useBooster(boosterCode)
                    saveHistory(boosterCode)
                }
            }
        }
    }

    /**
     * While the delete booster is active, tapping a deck removes its last card. Otherwise, tapping
     * places the current stack card. Placement runs in this order: insert, advance the stack,
     * advance and merge every deck, complete the neighbour, cascade every deck, save, publish,
     * check game over.
     */
    fun selectDeck(deckNum: Int) {
        if (!gameCondition.isRunning()) return
        val boosterCode = BoosterType.DELETE
        if (boostersManager.isBoosterActive(boosterCode)) {
            if (removeLastCard(deckNum)) {
                boostersManager.useBooster(boosterCode)
                saveHistory(boosterCode)
            }
        } else {
            decksManager.getDeck(deckNum)?.let { deck ->
                if (deck.hasRoom()) {
                    rxPrefs.hasUserInteracted.set(true)
                    setIdle()
                    val modificationResult = ModificationQueue()
                    val firstCard = stackQueue.currentCard
                    val position = deck.addCard(firstCard)
                    if (position > -1) {
                        stackQueue.advance()
                        modificationResult.addInsert(
                            deckNum,
                            firstCard,
                            position
                        )
                        decksManager.decks.keys.forEach { index ->
                            mergeDeck(index, modificationResult)
                        }
                        // At position 0 there is no previous card, so getOrNull returns null. A
                        // maxed card next to a finished one completes whichever of the two is
                        // finished.
                        val prevCard: Card? = deck.cards.getOrNull(position - 1)
                        prevCard?.let { mergeWith ->
                            if (firstCard.isMaxed && mergeWith.isFinished) {
                                mergeWith.complete()
                            } else if (firstCard.isFinished && mergeWith.isMaxed) {
                                firstCard.complete()
                            }
                        }
                        decksManager.decks.values.forEach { deckToCascade ->
                            cascadeDeck(deckToCascade, modificationResult)
                        }
                        refreshBoard()
                    }
                    // Runs even when addCard returned -1, so a failed insert still saves a
                    // snapshot and publishes an empty queue.
                    saveHistory(null)
                    uiUpdates.onNext(modificationResult)
                    endTurn()
                }
            }
        }
    }

    /**
     * The undo booster is spent before anything else. If the latest snapshot carries a booster
     * mark, that booster is refunded before the snapshot is popped and restored with the undo
     * animation.
     */
    fun undo() {
        if (!gameCondition.isRunning()) return
        boostersManager.useBooster(BoosterType.UNDO)
        val current = historyStorage.loadLatest(false)
        if (current != null && current.booster > 0) {
            boostersManager.refillFromSnapshot(current)
        }
        if (locked) {
            setIdle()
            stackQueue.resetBonusStack()
            return
        }
        val snapshot = historyStorage.popLatest()
        if (snapshot != null) {
            restoreSnapshot(snapshot, true)
        }
    }

    fun emitRefillSet(refillSet: RefillSet) {
        val state = ModificationQueue()
        state.addBonusRefillAnimation(refillSet)
        uiUpdates.onNext(state)
    }

    fun resumeCondition() {
        gameCondition.begin()
    }

    /**
     * Re-applies the current score. This emits it and calls onLevelChanged with equal values. No
     * bonus card is added, because was equals become.
     */
    fun refreshScore() {
        setScore(
            gameScore.counter,
            skipEmit = false,
            skipLevel = false
        )
    }

    fun onReset() {
    }

    /**
     * Clears the history and then saves a single snapshot, so undo cannot go back past this point.
     */
    fun commitSave() {
        historyStorage.deleteAll()
        saveHistory(null)
    }

    /**
     * Removes every card named by the hints and cascades each affected deck. After commitSave, one
     * snapshot of the revived board remains. Returns the number of hints.
     */
    fun revive(): Int {
        gameCondition.start()
        val eliminated: ModificationQueue = ModificationQueue()
        val hints = reviveRules.buildHints()
        hints.forEach {
            decksManager.getDeck(it.deckNum)?.removeCard(it.cardPosition, eliminated)
            cascadeDeck(decksManager.getDeck(it.deckNum), eliminated)
        }
        historyStorage.saveSnapshot(buildSnapshot())
        commitSave()
        uiUpdates.onNext(eliminated)
        return hints.size
    }

    /**
     * Still emits the new score, but skips the level callback and the bonus cards.
     */
    fun setScoreSilently(input: Int) {
        setScore(input, false, true)
    }

    /**
     * Returns true when the game is over, and in that case also moves the condition to finished.
     */
    fun isIdle() = !endTurn()

    fun addScore(value: Int) {
        setScore(gameScore.counter + value, skipEmit = false, skipLevel = false)
        commitSave()
    }

    fun addCard(card: Card) {
        stackQueue.addCard(card)
    }

    /**
     * mergeSubject and sizeSubject are not completed here.
     */
    override fun close() {
        historyStorage.close()
        stackEvents.onComplete()
        uiUpdates.onComplete()
        scoreChanges.onComplete()
        busySubject.onComplete()
        disposables.dispose()
    }

    /**
     * Tracks a running score through one chain of merges. For example, ScoreChanges(100) followed
     * by steps adding 20 and 30 gives a score of 150, an initialScore of 100 and a sumSteps of 50.
     */
    data class ScoreChanges(
        var score: Int,
        val steps: SparseArray<ScoreStep> = SparseArray()
    ) {
        /**
         * Declared in the body, so equals and copy of the data class ignore it.
         */
        val initialScore = score

        fun addStep(step: ScoreStep) {
            score += step.amountAdded
            // The key is the current size, so keys stay 0, 1, 2 and so on in insertion order.
            steps.append(steps.size(), step)
        }

        /**
         * Adds amountAdded over all steps in key order. With no steps, it returns 0.
         */
        fun sumSteps() = (0 until steps.size()).fold(0) { acc, key ->
            acc + steps[steps.keyAt(key)].amountAdded
        }

        /**
         * One merge step: the score reached, the amount added, and the factor applied.
         */
        data class ScoreStep(
            val score: Int,
            val amountAdded: Int,
            val factor: Int
        )
    }
}
