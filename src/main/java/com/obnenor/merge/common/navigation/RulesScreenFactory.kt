/*
 * Creator object that builds a new RulesFragment on each call; the passed fragmentFactory plays no
 * part.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.settings.rules.RulesFragment
import com.github.terrakok.cicerone.androidx.Creator

object RulesScreenFactory : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return RulesFragment()
    }
}
