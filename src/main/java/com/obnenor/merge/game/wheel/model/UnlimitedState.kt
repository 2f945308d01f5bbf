/*
 * Time-based wheel state that becomes available once timeoutInMinutes have passed since
 * lastUseMillis.
 */
package com.obnenor.merge.game.wheel.model

data class UnlimitedState(val lastUseMillis: Long, val timeoutInMinutes: Int) : WheelState() {

    val expiryMillis: Long
        get() = lastUseMillis + timeoutInMinutes * 60_000L

    /**
     * The comparison is strict, so at exactly the timeout the spin stays locked.
     */
    fun isExpired(): Boolean =
        System.currentTimeMillis() - lastUseMillis > timeoutInMinutes * 60_000L

}
