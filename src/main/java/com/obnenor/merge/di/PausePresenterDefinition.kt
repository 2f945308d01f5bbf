/*
 * Object-form Koin definition for PausePresenter, internal to this Kotlin module. It ignores its
 * DefinitionParameters, so every PausePresenter it builds receives the dependencies the calling
 * scope shares.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.pause.PausePresenter
import org.koin.core.scope.Scope

internal object PausePresenterDefinition : Function2<Scope, DefinitionParameters, PausePresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PausePresenter {
        // Each of the five arguments gets its type from the PausePresenter parameter in the same
        // position. A type with no definition fails only at runtime.
        return PausePresenter(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
