/*
 * Creator that captures isContinue at construction and passes it to GameFragment.newInstance on
 * every create call, ignoring fragmentFactory.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.game.GameFragment
import com.github.terrakok.cicerone.androidx.Creator

class GameScreenFactory(
    private val isContinue: Boolean
) : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return GameFragment.newInstance(isContinue)
    }
}
