/*
 * Constructs a DirtyTrick on each invocation, filling its three constructor arguments from the
 * Koin scope by type.
 */
package com.obnenor.merge.di

import com.obnenor.merge.game.trick.DirtyTrick
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val DirtyTrickDefinition = { scope: Scope, params: DefinitionParameters ->
    DirtyTrick(
        scope.get(),
        scope.get(),
        scope.get()
    )
}
