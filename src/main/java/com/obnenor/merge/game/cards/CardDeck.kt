/*
 * Holds the ordered cards of one deck, capped at ten, and merges adjacent cards. collapseAll walks
 * pairs from a top index downward, and tryCollapse scores each merge, updates the lower card and
 * removes the upper one through removeCard, recording every visual step in a ModificationQueue.
 * Adds, removals and merges report the deck number to changeListener.
 */
package com.obnenor.merge.game.cards

import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.GameController.ScoreChanges
import com.obnenor.merge.game.GameController.ScoreChanges.ScoreStep
import com.obnenor.merge.game.decks.IdGenerator
import com.obnenor.merge.game.decks.ModificationQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class CardDeck(val deckNum: Int,  private val changeListener: (Int) -> Unit) {
    /**
     * Copy-on-write, so forEach loops run over a snapshot and removals during them do not throw.
     */
    val cards : CopyOnWriteArrayList<Card> = CopyOnWriteArrayList<Card>()

    /**
     * Returns -1 without adding when ten cards are held, yet still notifies the listener;
     * otherwise the card starts listening for events, gets an id if it had 0, and its new index is
     * returned.
     */
    fun addCard(card: Card): Int {

        val idx = if(!hasRoom()) -1
        else {
            card.allowListeningEvents = true
            if(card.id == 0.toLong()) card.id = IdGenerator.next()
            cards.add(card)
            getLastIndex()
        }
        changeListener(deckNum)
        return idx
    }

    /**
     * After a removal the later cards shift down one slot, so each card from start on gets a
     * position update for its new index.
     */
    private fun renderCardsFrom(update : ModificationQueue, start : Int) {
        cards.forEachIndexed { index, card ->
            if(index >= start) update.addUpdateCardPosition(deckNum, card, index)
        }
    }

    /**
     * Unlike addCard, skips the ten-card cap and leaves allowListeningEvents unchanged; null
     * returns -1 with no notification.
     */
    fun appendCard(mCard: Card? = null): Int {
        val cardLen = if(mCard!=null) {
            if(mCard.id == 0.toLong()) mCard.id = IdGenerator.next()
            cards.add(mCard)
            changeListener(deckNum)
            getLastIndex()
        }
        else {
            -1
        }

        return cardLen
    }

    fun clear(){
        cards.clear()
    }

    fun isFull(): Boolean {
        return !hasRoom()
    }

    private fun getLastIndex(): Int {
        return cards.size - 1
    }

    fun hasRoom(): Boolean {
        return !(cards.size >= 10)
    }

    /**
     * idx is the upper card and adjIdx the one it collapses onto; returns false, changing nothing,
     * when either slot is empty or canMergeWith refuses.
     */
    fun tryCollapse(idx: Int, adjIdx: Int, scoreFactor : AtomicInteger, gameScore: GameController.ScoreChanges, uiUpdates: ModificationQueue, onCollapseAction : (Card, Card) -> Unit ): Boolean {
        var merged = false
        val topCard = cards.getOrNull(idx)
        val botCard = cards.getOrNull(adjIdx)
        if (topCard != null && botCard != null &&
            topCard.canMergeWith(botCard)) {

            var scoreStep : ScoreStep
            val propagateWeight = if(botCard.isReady && topCard.isReady)1 else 0
            val combinedWeight = calculateWeight(botCard, topCard)
            val boosterType = getBoosterType(botCard, topCard)
            // Example: two ready cards of value 4 with scoreFactor at 0 give weight 4, booster 2
            // and factor 1, so score 8, and the lower card becomes 5. Unready merges score 0 and
            // leave scoreFactor as it was.
            val score = if(propagateWeight == 1) {
                maxOf(combinedWeight, 1) * boosterType * scoreFactor.incrementAndGet()
            } else {
                0
            }
            scoreStep = ScoreChanges.ScoreStep(gameScore.score + score, score, scoreFactor.get())
            gameScore.addStep(scoreStep)
            // Reaching 10 maxes the lower card before onCollapseAction sees it.
            if (combinedWeight == 10) {
                botCard.type = Card.TYPE_MAX
            }
            onCollapseAction(topCard, botCard)
            if(combinedWeight == 10) {
                // The bonus is ten times the sum of the recorded steps, added to initialScore
                // rather than the running score.
                val maxScore = gameScore.sumSteps() * 10
                val bigScoreStep = ScoreChanges.ScoreStep(gameScore.initialScore + maxScore, maxScore, 10)
                // Rechecked after onCollapseAction; if adjIdx is empty no UI steps are queued, but
                // the score is still set.
                if (cards.getOrNull(adjIdx) != null) {
                    uiUpdates.addCollapseFactor(deckNum, adjIdx, scoreStep.factor)
                    uiUpdates.addUpdate(deckNum, botCard, adjIdx, bigScoreStep)
                    // Removing idx first keeps adjIdx valid when idx lies above it, as it does in
                    // collapseAll.
                    removeCard(idx, uiUpdates)
                    uiUpdates.addDelay(600)
                    uiUpdates.addMergeRainbow(botCard, deckNum, idx)
                    removeCard(adjIdx, uiUpdates, true)
                }
                gameScore.score = bigScoreStep.score
            }
            else {
                // Below 10, the lower card takes the larger value plus 1 when both were ready, and
                // is reset to in progress and ready.
                botCard.assignValue(combinedWeight + propagateWeight)
                botCard.isReady = true
                botCard.type = Card.TYPE_IN_PROGRESS
                uiUpdates.addUpdate(deckNum, botCard, adjIdx, if(scoreStep.amountAdded > 0) scoreStep else null)
                removeCard(idx, uiUpdates)
                uiUpdates.addCollapseFactor(deckNum, adjIdx, scoreStep.factor)
            }
            changeListener(deckNum)
            merged = true
        }
        return merged
    }

    /**
     * The larger of the two values, capped at 10.
     */
    private fun calculateWeight(adj: Card, cur: Card): Int {
        return minOf(maxOf(adj.value, cur.value), 10)
    }


    private fun getBoosterType(adj: Card, cur: Card): Int {
        // Yields 1 only when a card is maxed, the two are not both in progress, and the weight is
        // 10.
        return if ((adj.isInProgress() && cur.isInProgress()) || (!adj.isMaxed && !cur.isMaxed) || calculateWeight(adj, cur) != 10) {
            2 // 200% boost!
        } else {
            1
        }
    }

    /**
     * Any exception from removeAt, such as an out-of-range index, yields null with no queue
     * entries and no notification. A removed card is disposed, completing its subjects, before it
     * is returned.
     */
    fun removeCard(idx: Int, queue : ModificationQueue? = null, inplace : Boolean = false): Card? {
        return try {
            val card = cards.removeAt(idx)

            if(queue!=null){
                queue.addDelete(card, inplace)
                renderCardsFrom(queue, idx)
            }
            changeListener(deckNum)
            card.dispose()
            card
        } catch (ex: Exception){
            null
        }

    }

    /**
     * Returns true if any pair merged; fromIdx defaults to the top card, and an empty deck returns
     * false.
     */
    fun collapseAll(gameScore: GameController.ScoreChanges, uiUpdates: ModificationQueue, scoreFactor: AtomicInteger, fromIdx: Int?, onCollapseAction: (Card,Card) -> Unit): Boolean {
        var topIndex = fromIdx ?: getLastIndex()
        if (topIndex < 0) return false
        var deckModified = false
        // Walks down the deck, trying to collapse each card onto the one below it
        while (topIndex - 1 >= 0) {
            val botIndex = topIndex - 1
            val merged = tryCollapse(topIndex, botIndex, scoreFactor, gameScore, uiUpdates, onCollapseAction)
            if (merged) {
                deckModified = merged
            }
            // After a merge the lower slot holds the merged card, so it is tried next against the
            // card below and merges chain: unready in-progress values 3, 3, 3 end as a single 3.
            topIndex = botIndex
        }
        return deckModified
    }

    fun unhighlightAll() {
        // Each assignment emits false, even for cards already unhighlighted.
        cards.forEach { it.isHighlighted = false}
    }
}
