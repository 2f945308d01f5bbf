/*
 * Object-form Koin definition for PremiumPresenter, internal to this Kotlin module. A missing
 * definition for any of its four dependencies fails only when this runs.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.premium.PremiumPresenter
import org.koin.core.scope.Scope

internal object PremiumPresenterDefinition : Function2<Scope, DefinitionParameters, PremiumPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PremiumPresenter {
        // Each of the four arguments gets its type from the PremiumPresenter parameter in the same
        // position.
        return PremiumPresenter(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
