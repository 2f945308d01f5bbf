/*
 * Builds a CardStack by resolving its three constructor arguments from the given Koin scope.
 */
package com.obnenor.merge.di

import com.obnenor.merge.game.cards.CardStack
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val CardStackDefinition = { scope: Scope, params: DefinitionParameters ->
    CardStack(
        scope.get(),
        scope.get(),
        scope.get()
    )
}
