/*
 * Object-form Koin definition for StorePresenter, internal to this Kotlin module. The
 * DefinitionParameters passed to invoke are ignored, so the presenter is built only from what the
 * calling scope resolves.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.store.StorePresenter
import org.koin.core.scope.Scope

internal object StorePresenterDefinition : Function2<Scope, DefinitionParameters, StorePresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StorePresenter {
        // Each of the five arguments gets its type from the StorePresenter parameter in the same
        // position. A type with no definition fails only at runtime.
        return StorePresenter(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
