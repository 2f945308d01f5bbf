/*
 * Maps each wheel prize to asset paths, display flags and a result title. wheelAnimationPath picks
 * the spin animation and uses isPremium only for prizes found in both pools, so it should be read
 * after roll has set that flag. prizeAnimationPath gives the prize icon animation, which
 * prizeCompleteAnimationPath reuses except for PLUS_500. getResultTitle builds the result text
 * from string resources.
 */
package com.obnenor.merge.game.wheel.model

import android.content.Context
import com.obnenor.merge.game.R

val WheelPrize.wheelAnimationPath: String
    get() {
        val path = when (this) {
            WheelPrize.RAINBOW -> if (isPremium) "premium/P_WOF_Rainbow.json" else "regular/WOF_Rainbow.json"
            WheelPrize.DELETE -> if (isPremium) "premium/P_WOF_Delete.json" else "regular/WOF_Delete.json"
            WheelPrize.SWAP -> if (isPremium) "premium/P_WOF_Changing.json" else "regular/WOF_Changing.json"
            // UNDO and PLUS_500 are only rolled from the regular pool and the x2 prizes only from
            // the premium pool, so these branches ignore isPremium.
            WheelPrize.UNDO -> "regular/WOF_Back.json"
            WheelPrize.PLUS_500 -> "regular/WOF_+500.json"
            WheelPrize.SWAP_X2 -> "premium/P_WOF_Changing_X2.json"
            WheelPrize.DELETE_X2 -> "premium/P_WOF_Delete_X2.json"
        }
        // Example: SWAP rolled as premium gives animations/wheel/premium/P_WOF_Changing.json.
        return "animations/wheel/$path"
    }

val WheelPrize.prizeAnimationPath: String
    get() = when (this) {
        WheelPrize.RAINBOW -> "animations/rainbow/data.json"
        // The x2 variants share the icon animation of their single booster.
        WheelPrize.DELETE, WheelPrize.DELETE_X2 -> "animations/boosters/delete.json"
        WheelPrize.SWAP, WheelPrize.SWAP_X2 -> "animations/boosters/swap.json"
        WheelPrize.UNDO -> "animations/boosters/undo.json"
        WheelPrize.PLUS_500 -> "animations/plus500/icon.json"
    }

val WheelPrize.prizeCompleteAnimationPath: String
    get() = when (this) {
        // PLUS_500 is the only prize whose completion animation differs from its icon animation.
        WheelPrize.PLUS_500 -> "animations/plus1000/icon.json"
        else -> prizeAnimationPath
    }

/**
 * True only for the two x2 prizes.
 */
val WheelPrize.hasRefillFactor: Boolean
    get() = when (this) {
        WheelPrize.DELETE_X2, WheelPrize.SWAP_X2 -> true
        else -> false
    }

val WheelPrize.showAmount: Boolean
    get() = when (this) {
        // PLUS_500 is the only prize that does not show an amount.
        WheelPrize.PLUS_500 -> false
        else -> true
    }

// Title shown on the result screen; boosters use a shared title formatted with the booster name.
fun WheelPrize.getResultTitle(context: Context): String = when (this) {
    WheelPrize.RAINBOW -> context.getString(R.string.wheel_result_rainbow_title)
    WheelPrize.PLUS_500 -> context.getString(R.string.wheel_result_plus_500_title)
    else -> {
        // RAINBOW and PLUS_500 have already returned in the outer when, so the inner else
        // returning null is never reached. It is there because this when must cover every
        // constant.
        val booster = when (this) {
            WheelPrize.UNDO -> context.getString(R.string.booster_undo)
            WheelPrize.DELETE, WheelPrize.DELETE_X2 -> context.getString(R.string.booster_delete)
            WheelPrize.SWAP, WheelPrize.SWAP_X2 -> context.getString(R.string.booster_swap)
            else -> null
        }
        context.getString(R.string.wheel_result_booster_title, booster)
    }
}
