/*
 * Kinds of in-app context Gson reads from the "type" key; the first four reuse the booster names
 * of InAppContextItemType, the others are mix sizes, promo_mix and no_ads.
 */
package com.obnenor.merge.campaigns.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class InAppContextType {
    @SerializedName("delete")
    DELETE,
    @SerializedName("swap")
    SWAP,
    @SerializedName("undo")
    UNDO,
    @SerializedName("spin")
    SPIN,
    @SerializedName("mix_mini")
    MIX_MINI,
    @SerializedName("mix_medium")
    MIX_MEDIUM,
    @SerializedName("mix_large")
    MIX_LARGE,
    @SerializedName("promo_mix")
    PROMO_MIX,
    @SerializedName("no_ads")
    NO_ADS,
}
