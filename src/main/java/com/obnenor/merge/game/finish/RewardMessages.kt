/*
 * Maps an AdResult from a reward request to the error message shown on the finish screen, or to
 * null when the result, such as SUCCESS, has no message.
 */
package com.obnenor.merge.game.finish

import androidx.annotation.StringRes
import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.game.R

object RewardMessages {

    @StringRes
    fun toStringRes(rewardResponse: AdResult) = rewardResponse.resolveStringRes()

    @StringRes
    private fun AdResult.resolveStringRes() : Int? {
        return when(this) {
            AdResult.ERROR_NO_INTERNET -> R.string.error_no_internet
            AdResult.ERROR_CLOSED -> R.string.error_closed
            AdResult.ERROR_NO_VIDEO -> R.string.error_no_video
            else -> null
        }
    }
}
