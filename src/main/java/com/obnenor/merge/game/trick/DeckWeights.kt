package com.obnenor.merge.game.trick

import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.decks.DecksManager
import kotlin.math.max

/**
 * Returns the highest weight reachable from the top cards of the decks:
 * a top card's weight, plus one if it equals one of [weights].
 * Empty decks count as [defaultCardValue].
 * */
fun DecksManager.computeSupposedWeight(defaultCardValue: Int, weights: ArrayList<Int>): Int {
    // If there are no decks, the result is 0.
    var maxWeight = 0
    // Example: top cards 3, 4 and an empty deck, weights [3, 2], default 5. The candidates are 4,
    // 4 and 5, so the result is 5.
    topCards().forEach { (_, card) ->
        weights.forEach { weight ->
            val topCardValue = card?.value ?: defaultCardValue
            val topCardIsWeight = if (topCardValue == weight) 1 else 0
            //here we decide how much is "reachable" card from given weight
            maxWeight = max(maxWeight, topCardValue + topCardIsWeight)
        }
    }
    return maxWeight
}

fun CardDeck.hasCardsInWrongOrder(): Boolean {
    // Starting at 10 lets any first card of 10 or less pass. Values must then be non-increasing,
    // so 5, 3, 3 is valid and 3, 5 is not.
    var prevValue = 10
    cards.forEach { card ->
        if (card.value > prevValue) {
            return true
        }
        prevValue = card.value
    }

    return false
}

fun DecksManager.topCards(): Map<Int /*stack num*/, Card?> {
    val topCards = HashMap<Int, Card?>(4)
    decks.forEach { (stackNum, deck) ->
        topCards[stackNum] = deck.cards.getOrNull(deck.cards.size - 1)
    }
    return topCards
}

fun DecksManager.hasCardsInWrongOrder(): Boolean {
    decks.forEach { (_, deck) ->
        if (deck.hasCardsInWrongOrder()) {
            return true
        }
    }
    return false
}
