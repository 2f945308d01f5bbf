/*
 * Campaign base that holds nested campaigns and derives both its product list and its
 * child-campaign list from them on every read.
 */
package com.obnenor.gandalf.model

open class BaseInAppCampaign: Campaign {
    constructor(type: CampaignType, info: CampaignInfo, nestedCampaigns: List<NestedCampaign>): super(info, type) {
        this.nestedCampaigns = nestedCampaigns
    }

    /**
     * Rebuilt on each access, with one InAppProduct per nested campaign in the same order.
     */
    val products: List<InAppProduct>
        get() {
            val result = mutableListOf<InAppProduct>()
            nestedCampaigns.forEach {result.add(InAppProduct.createFrom(it))}
            return result
        }

    /**
     * Replaces Campaign's default getter by mapping each nested campaign's productId and name into
     * a ChildCampaign.
     */
    internal override val childCampaigns: List<ChildCampaign>
        get() {
            val result = mutableListOf<ChildCampaign>()
            nestedCampaigns.forEach { result.add(ChildCampaign(it.productId, it.name)) }
            return result
        }

    internal var nestedCampaigns: List<NestedCampaign>

}
