/*
 * Flattens every deck's cards into one list, deck by deck in the map's value iteration order.
 */
package com.obnenor.merge.game.decks

import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck

fun HashMap<Int, CardDeck>.fullCardsList(): List<Card> {
    val cards = mutableListOf<Card>()
    values.forEach { deck ->
        cards.addAll(deck.cards)
    }
    return cards
}
