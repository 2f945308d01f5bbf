/*
 * Level popup state stored through Gson: the prize and whether the wheel and the prize were shown;
 * @Keep and SerializedName keep the JSON field names stable.
 */
package com.obnenor.merge.game.progress.popup

import androidx.annotation.Keep
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.google.gson.annotations.SerializedName

@Keep
data class LevelPopupState(
        @SerializedName("prize")
        var prize: WheelPrize? = null,
        @SerializedName("isWheelDidShown")
        var isWheelDidShown: Boolean = false,
        @SerializedName("isPrizeDidShown")
        var isPrizeDidShown: Boolean = false
) {
    companion object {

        fun createDefault(): LevelPopupState =
            LevelPopupState(
            )
    }
}
