package com.obnenor.merge.di

import com.obnenor.merge.store.StorePresenter
import org.koin.core.scope.Scope

internal object StoreControllerDefinition : Function2<Scope, j.a.b.i.a_2, StorePresenter> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): StorePresenter {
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
