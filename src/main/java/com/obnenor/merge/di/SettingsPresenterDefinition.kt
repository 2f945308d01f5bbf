/*
 * Object-form Koin definition for SettingsPresenter, internal to this Kotlin module. The
 * parameters argument is never read, so a caller cannot pass per-screen values. All five
 * dependencies must already be definitions in the calling scope.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.settings.SettingsPresenter
import org.koin.core.scope.Scope

internal object SettingsPresenterDefinition : Function2<Scope, DefinitionParameters, SettingsPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SettingsPresenter {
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
