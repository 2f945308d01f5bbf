package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.premium.PremiumFragment
import com.obnenor.merge.premium.subscription.PremiumSource
import com.obnenor.merge.store.model.SubscriptionProduct
import com.github.terrakok.cicerone.androidx.Creator

class PremiumScreenFactory(
    private val type: CampaignType,
    private val source: PremiumSource,
    private val product: SubscriptionProduct
) : Creator<FragmentFactory, Fragment> {
    /**
     * type, source and product go to create each time this is called. fragmentFactory is not
     * used.
     */
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return PremiumFragment.create(type, source, product)
    }
}
