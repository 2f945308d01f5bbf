/*
 * Labels a card for debugging: types 0 and 1 show initialWeight, types 2 to 4 fixed names.
 */
package com.obnenor.merge.debug

import com.obnenor.merge.game.cards.Card

fun Card.stringValue() = when (type) {
    0, 1 -> {
        initialWeight.toString()
    }

    2 -> {
        "Black"
    }

    3 -> {
        "Rainbow"
    }

    4 -> {
        "Black Extra"
    }

    else -> "Undefined"
}
