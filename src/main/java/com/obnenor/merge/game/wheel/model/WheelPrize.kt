/*
 * Defines the prizes the wheel can award and their Gson names, and rolls a random prize from
 * either the regular or the premium pool. Each pool has five prizes: RAINBOW, SWAP and DELETE are
 * in both, UNDO and PLUS_500 only in the regular pool, and the x2 prizes only in the premium pool.
 * roll records which pool was used in isPremium.
 */
package com.obnenor.merge.game.wheel.model

import com.google.gson.annotations.SerializedName

enum class WheelPrize {
    @SerializedName("rainbow")
    RAINBOW,
    @SerializedName("swap")
    SWAP,
    @SerializedName("delete")
    DELETE,
    @SerializedName("undo")
    UNDO,
    @SerializedName("plus_500")
    PLUS_500,
    @SerializedName("delete_x2")
    DELETE_X2,
    @SerializedName("swap_x2")
    SWAP_X2;

    /**
     * Enum constants are singletons, so this flag is shared by every reference to the constant,
     * and the most recent roll decides its value.
     */
    var isPremium: Boolean = false

    companion object {

        private val regularSet: Set<WheelPrize> = setOf(
            RAINBOW,
            SWAP,
            DELETE,
            UNDO,
            PLUS_500
        )

        private val premiumSet: Set<WheelPrize> = setOf(
            RAINBOW,
            SWAP,
            DELETE,
            SWAP_X2,
            DELETE_X2
        )

        fun roll(premium: Boolean): WheelPrize = (if (premium) {
            premiumSet.random()
        } else {
            regularSet.random()
        }).apply {
            isPremium = premium
        }

    }

}
