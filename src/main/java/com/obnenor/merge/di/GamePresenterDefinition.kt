/*
 * Koin definition for GamePresenter, internal to this Kotlin module. The one invoke resolves every
 * constructor dependency from the calling scope, so the presenter gets whatever instances that
 * scope shares. The passed parameters are never read, so no per-call value reaches the presenter.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.game.GamePresenter
import org.koin.core.scope.Scope

/**
 * Extends Function2 so it can stand wherever a (Scope, DefinitionParameters) definition is
 * expected.
 */
internal object GamePresenterDefinition : Function2<Scope, DefinitionParameters, GamePresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GamePresenter {
        // Each of the eighteen arguments gets its type from the GamePresenter parameter in the
        // same position. A new constructor parameter needs another scope.get() here. A type with
        // no definition fails when this runs, not at compile time.
        return GamePresenter(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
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
