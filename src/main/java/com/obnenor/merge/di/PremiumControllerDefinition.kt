package com.obnenor.merge.di

import com.obnenor.merge.premium.PremiumPresenter
import org.koin.core.scope.Scope

internal object PremiumControllerDefinition : Function2<Scope, j.a.b.i.a_2, PremiumPresenter> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): PremiumPresenter {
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
