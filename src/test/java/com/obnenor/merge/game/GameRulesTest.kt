/*
 * Tests the game rules outside any screen: merges within one column, an obstacle card's countdown,
 * column capacity, dealing, booster states and wheel prize sets. Merge tests build a column with
 * deck, collapse it with collapse, then check the score, the cards left and the events in the
 * ModificationQueue. The two tens test calls collapseAll itself so it can keep the merged pair.
 * The other tests build their objects directly and check only returned values.
 */
package com.obnenor.merge.game

import com.obnenor.merge.ShellTestBase
import com.obnenor.merge.game.GameController.ScoreChanges
import com.obnenor.merge.game.booster.LimitedState
import com.obnenor.merge.game.booster.UnlimitedState
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.game.decks.ModificationQueue
import com.obnenor.merge.game.wheel.model.WheelPrize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

/** The merge rules of one column (CardDeck), the cards' obstacle countdown and the booster states. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest : ShellTestBase() {

    /**
     * Cards are appended in argument order, so the first argument is the card below the rest;
     * CardDeck gets 0 and an empty lambda.
     */
    private fun deck(vararg cards: Card) = CardDeck(0) {}.apply { cards.forEach { appendCard(it) } }

    /**
     * Every collapse starts a fresh score at start and an empty queue. The merge callback does
     * nothing, so only score, cards and queue show the result.
     */
    private fun collapse(deck: CardDeck, start: Int = 0): Pair<ScoreChanges, ModificationQueue> {
        val score = ScoreChanges(start)
        val queue = ModificationQueue()
        deck.collapseAll(score, queue, AtomicInteger(0), null) { _, _ -> }
        return score to queue
    }

    @Test
    fun `equal cards merge one up, scoring value x2 x chain factor`() {
        val single = deck(Card(4), Card(4))
        // 4 * 2 * chain factor 1 = 8, leaving one 5.
        assertEquals(8, collapse(single).first.score)
        assertEquals(listOf(5), single.cards.map { it.value })

        // 5,4,4: the 4s make a 5 (4*2*1), which merges with the 5 below (5*2*2)
        val chain = deck(Card(5), Card(4), Card(4))
        val (score, queue) = collapse(chain)
        // The two merges add up: 4*2*1 + 5*2*2 = 8 + 20 = 28.
        assertEquals(8 + 20, score.score)
        assertEquals(listOf(6), chain.cards.map { it.value })
        // toList waits for the queue's stream to complete, then keeps the factor of each
        // CollapseFactorModification.
        val factors = queue.observe().toList().blockingGet()
            .mapNotNull { (it.args as? ModificationQueue.CollapseFactorModification)?.factor }
        // One factor per merge in the chain, in merge order: the first merge counts 1, the second
        // 2.
        assertEquals(listOf(1, 2), factors)

        // Unequal neighbours never merge: no points and both cards stay.
        val unequal = deck(Card(3), Card(4))
        assertEquals(0, collapse(unequal).first.score)
        assertEquals(2, unequal.cards.size)
    }

    @Test
    fun `a rainbow merges with any card and two rainbows never merge`() {
        // The rainbow takes the 3's value: 3*2*1 = 6, leaving a 4 whose type is TYPE_IN_PROGRESS.
        val withRainbow = deck(Card(3), Card.createDefault())
        assertEquals(6, collapse(withRainbow).first.score)
        assertEquals(4, withRainbow.cards.single().value)
        assertEquals(Card.TYPE_IN_PROGRESS, withRainbow.cards.single().type)

        val twoRainbows = deck(Card.createDefault(), Card.createDefault())
        collapse(twoRainbows)
        assertEquals(2, twoRainbows.cards.size)
    }

    @Test
    fun `two tens leave the column as a rainbow merge scoring ten times the cascade`() {
        // Start score 100, so the gain is 10 * (10 * 2) = 200, for 300 in all.
        val tens = deck(Card(10), Card(10))
        var merged: Pair<Card, Card>? = null
        val score = ScoreChanges(100)
        val queue = ModificationQueue()
        // The callback keeps the merged pair, the only place the leaving rainbow card can be seen.
        tens.collapseAll(score, queue, AtomicInteger(0), null) { a, b -> merged = a to b }
        assertTrue(tens.cards.isEmpty())
        assertEquals(100 + 10 * (10 * 2), score.score)
        assertEquals(Card.TYPE_MAX, merged!!.second.type)
        assertTrue(queue.observe().toList().blockingGet().any { it.args is ModificationQueue.MergeRainbowModification })
    }

    @Test
    fun `an obstacle wakes on its fourth tick and then merges`() {
        // allowListeningEvents = true lets the card count ticks; without it advance always returns
        // false.
        val black = Card(3, Card.TYPE_FINISHED, allowListeningEvents = true)
        // Three ticks return false and leave the card finished and unmergeable; the fourth returns
        // true and makes it TYPE_IN_PROGRESS.
        repeat(3) { assertFalse(black.advance(false)) }
        assertTrue(black.isFinished)
        assertFalse(black.canMergeWith(Card(3)))
        assertTrue(black.advance(false))
        assertEquals(Card.TYPE_IN_PROGRESS, black.type)
        assertTrue(black.canMergeWith(Card(3)))
        // a card not yet placed (not listening) never ticks
        assertFalse(Card(3, Card.TYPE_FINISHED).advance(false))
    }

    @Test
    fun `a column holds ten cards`() {
        // Alternating 7 and 8 keeps any two neighbours unequal.
        val full = deck(*Array(10) { Card(if (it % 2 == 0) 7 else 8) })
        assertTrue(full.isFull())
        // A full column refuses the card with -1 and keeps its ten.
        assertEquals(-1, full.addCard(Card(1)))
        assertEquals(10, full.cards.size)
    }

    @Test
    fun `dealing finds the one column with room`() {
        // Columns 0 to 2 hold 1, 2, 3 each; column 3 is cleared before each deal.
        val manager = DecksManager(koin())
        (0 until 3).forEach { n -> repeat(3) { manager.decks[n]!!.appendCard(Card(it + 1)) } }
        // Thirty rounds must each put exactly one card in column 3, so an outcome that changed
        // between calls would show.
        repeat(30) {
            manager.decks[3]!!.clear()
            manager.fillDecks(1)
            assertEquals(1, manager.decks[3]!!.cards.size)
        }
    }

    @Test
    fun `booster states - credits, premium cooldown`() {
        // A LimitedState is available only with credits left; false as second argument disables it
        // even with 2.
        assertTrue(LimitedState(1).isAvailable())
        assertFalse(LimitedState(0).isAvailable())
        assertFalse(LimitedState(2, false).isEnabled())
        val now = System.currentTimeMillis()
        // A cooldown of 30 starting now is not over; one that started 31 000 ms ago is, so the
        // cooldown counts seconds.
        assertFalse(UnlimitedState(30, now).isAvailable())
        assertTrue(UnlimitedState(30, now - 31_000).isAvailable())
    }

    @Test
    fun `wheel prizes roll from the regular or premium set`() {
        // 200 rolls per set; the sets must never share the prizes checked below.
        val regular = (1..200).map { WheelPrize.roll(false) }.toSet()
        val premium = (1..200).map { WheelPrize.roll(true) }.toSet()
        assertTrue(regular.none { it == WheelPrize.SWAP_X2 || it == WheelPrize.DELETE_X2 })
        assertTrue(premium.none { it == WheelPrize.UNDO || it == WheelPrize.PLUS_500 })
    }
}
