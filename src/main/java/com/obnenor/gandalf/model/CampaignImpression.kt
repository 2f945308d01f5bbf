package com.obnenor.gandalf.model

/**
 * Immutable record of one campaign display. eventName is the source's name, and
 * campaignBySourceKey joins the campaign name with the source type's raw value.
 */
data class CampaignImpression(
    val campaign: Campaign,
    val childCampaigns: List<ChildCampaign>?,
    val source: ImpressionSource,
    val isDefaultCampaign: Boolean,
    val parameters: Map<String, String>?
) {
    val eventName: String
        get() {
            return source.name
        }

    val campaignBySourceKey: String
        get() {
            return campaign.campaignBySourceKey(source.type)
        }
}
