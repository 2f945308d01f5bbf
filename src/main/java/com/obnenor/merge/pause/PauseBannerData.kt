/*
 * Holds the product, campaign type and price-visibility flag for a pause banner.
 */
package com.obnenor.merge.pause

import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.store.model.InAppProduct

data class PauseBannerData(
    val inAppProduct: InAppProduct,
    val type: CampaignType,
    val showPrice: Boolean
)
