/*
 * Wraps a Cicerone Screen in a navigation Command whose equality, hash and text form all come from
 * that screen, so commands for equal screens compare equal.
 */
package com.obnenor.merge.common.navigation.commands

import com.github.terrakok.cicerone.Command
import com.github.terrakok.cicerone.Screen

class AddScreenCommand(val screen: Screen) : Command {

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is AddScreenCommand && screen == other.screen
    }

    override fun hashCode(): Int {
        return screen.hashCode()
    }

    override fun toString(): String {
        return "Add(screen=$screen)"
    }
}
