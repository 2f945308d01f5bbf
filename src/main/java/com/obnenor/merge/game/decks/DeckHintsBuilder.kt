/*
 * Picks at most one hint location per deck managed by DecksManager. For each deck, buildHints
 * prefers the lowest-valued card whose value is 4 or less. It falls back to the top card only when
 * no such card exists and the deck has no room, so a deck matching neither rule gives no hint.
 */
package com.obnenor.merge.game.decks

import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.cards.CardLocation

// Builds hint positions
class DeckHintsBuilder(private val decksManager: DecksManager) {

    /**
     * Scans from the top down with <=, so ties go to the lower index: values [2,5,2] give 0; this
     * is null when empty or when no value is 4 or less.
     */
    private fun findLowestCardIndex(deck: CardDeck): Int? {
        var lowestWeight = 4
        var result: Int? = null
        for (i in deck.cards.size - 1 downTo 0) {
            val card = deck.cards[i]
            if (card.value <= lowestWeight) {
                lowestWeight = card.value
                result = i
            }
        }
        return result
    }

    private fun findLastCardIndex(deck: CardDeck): Int? {
        return if (deck.hasRoom()) null else deck.cards.size - 1
    }

    fun buildHints(): List<CardLocation> {
        val result = mutableListOf<CardLocation>()
        decksManager.decks.forEach { (deckId, deck) ->
            findLowestCardIndex(deck)?.let { cardIndex ->
                result.add(CardLocation(deckId, cardIndex))
            } ?: findLastCardIndex(deck)?.let { cardIndex ->
                result.add(CardLocation(deckId, cardIndex))
            }
        }
        return result
    }
}
