package com.obnenor.merge.common.navigation.commands

import e.d.a.a.e_2
import e.d.a.a.o

class AddScreenCommand(val screen: o) : e_2 {

    /**
     * Equality and hash depend only on the screen, so two adds of equal screens count as the same
     * command.
     */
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
