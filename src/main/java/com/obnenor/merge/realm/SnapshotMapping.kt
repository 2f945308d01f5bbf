/*
 * Converts a stored TileState into a Card and back, copying column to value and kind to countdown;
 * the other fields go through Card's constructor and properties.
 */
package com.obnenor.merge.realm

import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.model.TileState

fun TileState.toCard(listenStackEvent: Boolean) = Card(row, level, listenStackEvent, updatedAt).apply {
    value = column
    countdown = kind
}

fun Card.toSnapshot() = TileState().apply {
    updatedAt = id
    row = initialWeight
    column = value
    level = type
    kind = countdown
}
