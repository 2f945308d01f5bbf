/*
 * Counts credits: available while credit is above zero, with the enabled flag defaulting to true.
 */
package com.obnenor.merge.game.booster

data class LimitedState(
    val credit: Int,
    private val enabled: Boolean = true
) : BoosterState(enabled) {

    companion object {

        fun empty() = LimitedState(0, false)

    }

    fun hasCredit() = credit > 0

}
