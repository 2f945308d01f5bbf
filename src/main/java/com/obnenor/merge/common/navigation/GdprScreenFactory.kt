/*
 * Creator for the GDPR screen; each call builds the fragment through the buildGdprFragment
 * extension on GDPRFragment, not through fragmentFactory.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.obnenor.merge.animation.buildGdprFragment
import com.github.terrakok.cicerone.androidx.Creator

object GdprScreenFactory : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return GDPRFragment.buildGdprFragment()
    }
}
