/*
 * Booster kinds a bonus item can grant, matched by Gson against the lowercase JSON names in each
 * annotation.
 */
package com.obnenor.merge.campaigns.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class InAppContextItemType {
    @SerializedName("delete")
    DELETE,
    @SerializedName("swap")
    SWAP,
    @SerializedName("undo")
    UNDO,
    @SerializedName("spin")
    SPIN,

}
