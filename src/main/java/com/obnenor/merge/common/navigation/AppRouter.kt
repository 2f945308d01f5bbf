/*
 * With withBackstack true, openScreen sends AddScreenCommand, which AppScreenNavigator adds over
 * the current fragment with a back-stack entry; with false, the default, it sends a plain Forward.
 */
package com.obnenor.merge.common.navigation

import com.obnenor.merge.common.navigation.commands.AddScreenCommand
import com.github.terrakok.cicerone.Screen
import com.github.terrakok.cicerone.Forward
import com.github.terrakok.cicerone.Router

class AppRouter : Router() {

    fun openScreen(screen: Screen, withBackstack: Boolean = false) {
        val command = if (withBackstack) {
            AddScreenCommand(screen)
        } else {
            Forward(screen)
        }
        executeCommands(command)
    }
}
