/*
 * Supplies a LevelPopupCoordinator whose single constructor argument is looked up by type in the
 * Koin scope.
 */
package com.obnenor.merge.di

import com.obnenor.merge.game.level.LevelPopupCoordinator
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val LevelPopupCoordinatorDefinition = { scope: Scope, params: DefinitionParameters ->
    LevelPopupCoordinator(
        scope.get()
    )
}
