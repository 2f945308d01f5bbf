package com.obnenor.merge.di

import com.obnenor.merge.pause.dialog.GamePausePresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PauseDialogFactory : Function2<Scope, DefinitionParameters, GamePausePresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GamePausePresenter {
        // Each argument gets its type from the GamePausePresenter parameter in the same position.
        return GamePausePresenter(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
