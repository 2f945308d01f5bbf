/*
 * Creator holding the product list it was given; every create call passes that same ArrayList
 * reference to StoreFragment.newInstance and ignores fragmentFactory.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.store.StoreFragment
import com.obnenor.merge.store.model.InAppProduct
import com.github.terrakok.cicerone.androidx.Creator

class StoreScreenFactory(private val products: ArrayList<InAppProduct>) : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return StoreFragment.newInstance(products)
    }
}
