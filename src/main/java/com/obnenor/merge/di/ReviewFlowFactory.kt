package com.obnenor.merge.di

import com.obnenor.merge.review.RateReviewPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReviewFlowFactory : Function2<Scope, DefinitionParameters, RateReviewPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RateReviewPresenter {
        // Each argument gets its type from the RateReviewPresenter parameter in the same position.
        return RateReviewPresenter(
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
