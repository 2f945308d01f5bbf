/*
 * Singleton creator for the new level popup screen, returning a new NewLevelPopupFragment per call
 * without using fragmentFactory.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.game.progress.popup.NewLevelPopupFragment
import com.github.terrakok.cicerone.androidx.Creator

object NewLevelPopupScreenFactory : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return NewLevelPopupFragment()
    }
}
