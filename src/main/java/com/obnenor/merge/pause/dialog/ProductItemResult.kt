/*
 * Holds a banner price, a campaign type and a price-visibility flag, with value equality over all
 * three fields.
 */
package com.obnenor.merge.pause.dialog

import com.obnenor.gandalf.model.CampaignType

class ProductItemResult(val price: String, val campaignType: CampaignType, val showPrice: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductItemResult) return false

        if (price != other.price) return false
        if (campaignType != other.campaignType) return false
        if (showPrice != other.showPrice) return false

        return true
    }

    /**
     * Combines the fields in the same order as equals with the usual 31 multiplier. For example,
     * showPrice true adds 1 and false adds 0 at the last step, which keeps equal objects hashing
     * equally.
     */
    override fun hashCode(): Int {
        var result = price.hashCode()
        result = 31 * result + campaignType.hashCode()
        result = 31 * result + if (showPrice) 1 else 0
        return result
    }

    override fun toString(): String {
        return "ProductItemResult(price=$price, campaignType=$campaignType, showPrice=$showPrice)"
    }
}
