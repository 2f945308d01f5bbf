/*
 * Gson-mapped bonus entry: which booster the JSON key "bonus" names, and how many.
 */
package com.obnenor.merge.campaigns.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class InAppContextItem(
    @SerializedName("bonus")
    var booster: InAppContextItemType? = null,
    @SerializedName("count")
    var count: Int
)
