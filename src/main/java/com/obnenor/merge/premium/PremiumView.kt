/*
 * Contract the presenter uses to reach the screen: two callbacks, plus three values it reads for
 * pricing, purchase and logging.
 */
package com.obnenor.merge.premium

import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.premium.subscription.PremiumSource

interface PremiumView : MvpView {

    fun openUrl(url: String)

    fun setPrice(priceStr: String)

    val productId: String
    val source: PremiumSource
    val type: CampaignType
}
