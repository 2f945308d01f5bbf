/*
 * Builds a LimitedState from the credit count and the availability flag emitted by combineLatest.
 */
package com.obnenor.merge.game.booster

import io.reactivex.functions.Function3

class DeckStateCombiner : Function3<Boolean, Boolean, Int, LimitedState> {
    override fun apply(
        enabled: Boolean,
        premium: Boolean,
        credit: Int
    ) = LimitedState(credit, enabled)
}
