/*
 * Pairs a booster type with an amount for a booster refill.
 */
package com.obnenor.merge.game.boosters

import com.obnenor.merge.store.model.BoosterType

data class BoosterRefillData(
    val bonusType: BoosterType,
    val amount: Int
)
