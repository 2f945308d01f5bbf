/*
 * Wheel state that tracks remaining spins; it is available while count is positive.
 */
package com.obnenor.merge.game.wheel.model

data class LimitedState(val count: Int) : WheelState()
