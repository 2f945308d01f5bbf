package com.obnenor.merge.di

import com.obnenor.merge.settings.SettingsPresenter
import org.koin.core.scope.Scope

internal object SettingsControllerDefinition : Function2<Scope, j.a.b.i.a_2, SettingsPresenter> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): SettingsPresenter {
        // Each of the five arguments gets its type from the SettingsPresenter parameter in the
        // same position. A type with no definition fails only at runtime.
        return SettingsPresenter(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
