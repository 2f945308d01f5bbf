package com.obnenor.merge.di

import com.obnenor.merge.promo.BoosterPromoPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PromoStoreFactory : Function2<Scope, DefinitionParameters, BoosterPromoPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BoosterPromoPresenter {
        // Each argument gets its type from the BoosterPromoPresenter parameter in the same position.
        return BoosterPromoPresenter(
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
