/*
 * Expired once more than period seconds have passed since lastUsed; for example, 60 becomes 60000
 * ms.
 */
package com.obnenor.merge.game.booster

data class UnlimitedState(val period: Int, val lastUsed: Long, private val enabled: Boolean = true) : BoosterState(enabled) {
    // period is given in seconds
    val isExpired get() = (System.currentTimeMillis() - lastUsed > period * 1000L)
}
