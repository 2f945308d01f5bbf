/*
 * Builds the RateReviewManager for the dependency scope and hands it the scope's GamePrefs as its
 * only dependency.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.review.RateReviewManager

object RateReviewManagerFactory : (Scope, DefinitionParameters) -> RateReviewManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): RateReviewManager {
        // The lookup is by class alone, so without a GamePrefs definition in the scope this call
        // throws.
        return RateReviewManager(scope.get<GamePrefs>(GamePrefs::class, null, null))
    }
}
