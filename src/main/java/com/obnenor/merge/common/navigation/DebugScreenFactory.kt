/*
 * Cicerone creator that ignores the given FragmentFactory and builds a new DebugFragment directly
 * on each call.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.debug.DebugFragment
import com.github.terrakok.cicerone.androidx.Creator

object DebugScreenFactory : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return DebugFragment()
    }
}
