/*
 * Pairs a booster type with the credit left right after it was used.
 */
package com.obnenor.merge.game.booster

data class ConsumedBoosterData(
    val type: BoosterType,
    val credit: Int
)
