package com.obnenor.merge.game.booster

sealed class BoosterState(private val enabled: Boolean) {

    /**
     * Not part of LimitedState equality or copy, so every new state starts inactive.
     */
    var isActive = false
        set(value) {
            field = value
        }

    fun isAvailable(): Boolean {
        return when (this) {
            is LimitedState -> this.hasCredit()
            is UnlimitedState -> this.isExpired
        }
    }

    fun isEnabled(): Boolean = enabled
}
