/*
 * Creator object for the tutorial screen that returns a fresh TutorialFragment on each call,
 * without using fragmentFactory.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.tutorial.TutorialFragment
import com.github.terrakok.cicerone.androidx.Creator

object TutorialScreenFactory : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return TutorialFragment()
    }
}
