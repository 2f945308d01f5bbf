/*
 * Decides whether a spin is available: LimitedState needs spins left, and UnlimitedState needs its
 * timeout to have elapsed.
 */
package com.obnenor.merge.game.wheel.model

sealed class WheelState {

    val isAvailable: Boolean
        get() = when (this) {
            is LimitedState -> this.count > 0
            is UnlimitedState -> this.isExpired()
        }

}
