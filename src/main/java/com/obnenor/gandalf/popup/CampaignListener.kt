package com.obnenor.gandalf.popup

import com.obnenor.gandalf.model.CampaignType

/**
 * Listener allows to get campaign related callbacks
 * */
interface CampaignListener {

    /**
     * Called when campaign started
     * @param type - campaign type
     * */
    fun onCampaignStarted(type: CampaignType)

    /**
     * Called when campaign ended
     * @param type - campaign type
     * */
    fun onCampaignEnded(type: CampaignType)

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
