package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.promo.GrannyPromoFragment
import com.obnenor.merge.store.model.InAppProduct
import com.github.terrakok.cicerone.androidx.Creator

class GrannyPromoScreenFactory(
    private val type: CampaignType,
    private val product: InAppProduct
) : Creator<FragmentFactory, Fragment> {
    /**
     * type and product go to create each time this is called. fragmentFactory is not used.
     */
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return GrannyPromoFragment.create(type, product)
    }
}
