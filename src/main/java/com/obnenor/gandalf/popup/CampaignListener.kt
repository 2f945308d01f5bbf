package com.obnenor.gandalf.popup

import com.obnenor.gandalf.model.CampaignType

/**
 * Listener allows to get campaign related callbacks
 * */
interface CampaignListener {

    /**
     * Called when the campaign's close button is tapped
     * @param type - campaign type
     * */
    fun onCampaignClosed(type: CampaignType)

    /**
     * Called when the campaign's action (its action button or image) is tapped
     * @param type - campaign type
     * */
    fun onCampaignAction(type: CampaignType)

    /**
     * Called when campaign failed to start
     * @param type - campaign type
     * @param reason - reason description
     * */
    fun onCampaignFailed(type: CampaignType, reason: String)


    /**
     * Called when campaign impression occured
     * @param type - campaign type
     * @param params - custom params
     * */
    fun onCampaignImpression(type: CampaignType, params: Map<String, Any>? = null) {}

}
