/*
 * Creator that holds the isFromGame flag and hands it to SettingsFragment.newInstance each time
 * the screen is created; fragmentFactory is unused.
 */
package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.obnenor.merge.settings.SettingsFragment
import com.github.terrakok.cicerone.androidx.Creator

class SettingsScreenFactory(private val isFromGame: Boolean) : Creator<FragmentFactory, Fragment> {
    override fun create(fragmentFactory: FragmentFactory): Fragment {
        return SettingsFragment.newInstance(isFromGame)
    }
}
