/*
 * Owns four card decks keyed 0 to 3, each built with a callback that republishes the whole map
 * through decksSubject. fillDecks scatters new random cards over decks with fewer than three
 * cards, and isGameOver reads deck fullness under a remote config switch. restoreFromSnapshot and
 * saveToSnapshot map deck ids 0 to 3 onto the snapshot's four tile lists, so both must keep the
 * same id-to-list pairing.
 */
package com.obnenor.merge.game.decks

import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.cards.CardLocation
import com.obnenor.merge.model.GameSnapshot
import com.obnenor.merge.realm.toCard
import com.obnenor.merge.realm.toSnapshot
import com.obnenor.merge.remoteconfig.RemoteConfig
import io.reactivex.subjects.BehaviorSubject

class DecksManager(private val remoteConfig: RemoteConfig) {

    val decks = HashMap<Int, CardDeck>()
    /**
     * BehaviorSubject replays the latest value to new subscribers; every emission passes this same
     * mutable map, not a copy.
     */
    val decksSubject = BehaviorSubject.create<HashMap<Int, CardDeck>>()

    init {
        for (i in 0 until 4) {
            decks[i] = CardDeck(i, ::onDeckChangeCallback)
        }
    }

    private fun hasFullDeck(): Boolean {
        return decks.values.any { it.isFull() }
    }

    private fun hasDeckWithRoom(): Boolean {
        return decks.values.any { it.hasRoom() }
    }

    /**
     * Tries ids in random order without repeats and returns the first existing deck holding fewer
     * than 3 cards, or null when none qualifies.
     */
    private fun findDeckForCard(): CardDeck? {
        // List of deck numbers: 4 followed by 0 to 3
        val deckIds = mutableListOf(4).apply { for (i in 0..3) add(i) }
        // Pick the deck number randomly from deckIds set
        while (deckIds.isNotEmpty()) {
            val deckId =  deckIds.random()
            deckIds.remove(deckId)
            val deck =  decks[deckId]
            if (deck != null && deck.cards.size < 3) return deck
        }
        return null
    }

    /**
     * The deck number is ignored; any change republishes the full map.
     */
    private fun onDeckChangeCallback(deckNum: Int) {
        decksSubject.onNext(decks)
    }

    /**
     * Empties every deck, then publishes the map once.
     */
    fun refillAllDecks() {
        decks.values.forEach{ deck ->
            deck.clear()
        }
        decksSubject.onNext(decks)
    }

    fun getDeck(deckNum: Int): CardDeck? {
        return decks[deckNum]
    }

    /**
     * Each of the n rounds places at most one card, so when every deck holds 3 or more cards, the
     * remaining rounds add nothing.
     */
    fun fillDecks(n: Int) {
        if (n < 1) return
        for (i in 0 until n) {
            findDeckForCard()?.let {deck ->
                val lastCard = deck.cards.lastOrNull()
                // Draw new cards until the initial weight differs from the last card's
                var card: Card
                // Values come from 1 to 5 and are redrawn while their initialWeight equals the top
                // card's, so adjacent new cards never share it.
                do {
                    card = Card((1..5).random())
                } while (lastCard != null && lastCard.initialWeight == card.initialWeight)
                deck.appendCard(card)
            }
        }
    }

    /**
     * Collects highlighted cards deck by deck, in each deck's card order.
     */
    fun getCardPositions(): List<CardLocation> {
        val result = mutableListOf<CardLocation>()
        decks.forEach {(deckNum, deck) ->
            deck.cards.forEachIndexed { index, card ->
                if (card.isHighlighted) {
                    result.add(CardLocation(deckNum, index))
                }
            }
        }
        return result
    }

    fun isGameOver(): Boolean {
        // With the full-deck check on, the game is over once one deck is full; otherwise once no
        // deck has room.
        return if (remoteConfig.isFullDeckCheckEnabled()) hasFullDeck() else !hasDeckWithRoom()
    }

    /**
     * Only ids 0 to 3 have a snapshot list; each such deck is cleared and rebuilt from it, with
     * one emission after all decks.
     */
    fun restoreFromSnapshot(snapshot: GameSnapshot) {
        for ((i, deck) in decks) {
            when (i) {
                0 -> snapshot.tileQueue
                1 -> snapshot.pendingTiles
                2 -> snapshot.spawnTiles
                3 -> snapshot.mergedTiles
                else -> null
            }?.let { tiles ->
                deck.clear()
                tiles.forEach { tileState -> deck.appendCard(tileState.toCard(true)) }
            }
        }
        decksSubject.onNext(decks)
    }

    /**
     * Overwrites the snapshot lists in place and publishes nothing.
     */
    fun saveToSnapshot(snapshot: GameSnapshot) {
        for ((i, deck) in decks) {
            when (i) {
                0 -> snapshot.tileQueue
                1 -> snapshot.pendingTiles
                2 -> snapshot.spawnTiles
                3 -> snapshot.mergedTiles
                else -> null
            }?.let { tiles ->
                tiles.clear()
                deck.cards.forEach { card -> tiles.add(card.toSnapshot()) }
            }
        }
    }
}
