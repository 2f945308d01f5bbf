package com.obnenor.merge.game.booster

import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.decks.fullCardsList
import io.reactivex.functions.Function

// A swap needs at least two cards across all decks
internal object MultiDeckMapper : Function<HashMap<Int, CardDeck>, Boolean> {
    /**
     * An empty map or a single card in total gives false.
     */
    override fun apply(it: HashMap<Int, CardDeck>) = it.fullCardsList().size > 1
}
