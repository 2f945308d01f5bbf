package com.obnenor.merge.common.navigation

import com.obnenor.merge.common.navigation.commands.AddScreenCommand
import com.github.terrakok.cicerone.Screen
import e.d.a.a.g_2
import e.d.a.a.n

/**
 * When withBackstack is true, the screen goes to AppScreenNavigator as an AddScreenCommand and is
 * stacked above the current one.
 */
class AppRouter : n() {

    fun openScreen(screen: Screen, withBackstack: Boolean) {
        val command = if (withBackstack) {
            AddScreenCommand(screen)
        } else {
            g_2(screen)
        }
        a(command)
    }
}
