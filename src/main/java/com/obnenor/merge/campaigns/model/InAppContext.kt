/*
 * Gson-mapped description of an in-app purchase context: its kind, the bonus items it grants, two
 * display flags and an optional price multiplier.
 */
package com.obnenor.merge.campaigns.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class InAppContext(
    @SerializedName("type")
    var type: InAppContextType? = null,
    @SerializedName("items")
    var items: List<InAppContextItem> = listOf(),
    @SerializedName("popular")
    var isPopular: Boolean? = false,
    @SerializedName("bestDeal")
    var isBestDeal: Boolean? = false,
    @SerializedName("priceMultiplier")
    var priceMultiplier: Float? = null
)
