package com.obnenor.merge.di

import com.obnenor.merge.promo.PromoPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PromoOfferFactory : Function2<Scope, DefinitionParameters, PromoPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PromoPresenter {
        // Each argument gets its type from the PromoPresenter parameter in the same position.
        return PromoPresenter(
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
