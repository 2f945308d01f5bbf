/*
 * Stateless creator for the game finish screen; each call returns a fresh GameFinishFragment and
 * leaves fragmentFactory unused.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.game.finish.GameFinishFragment
import com.github.terrakok.cicerone.androidx.Creator

object GameFinishScreenFactory : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return GameFinishFragment()
    }
}
