/*
 * Koin definition that supplies the app's one ActivityTracker; ServicesModule registers it with
 * single, and MusicPlayerFactory requests it.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.tracking.ActivityTracker

object ActivityTrackerFactory : (Scope, DefinitionParameters) -> ActivityTracker {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): ActivityTracker {
        // ActivityTracker has no dependencies; MusicPlayer receives one through scope.
        return ActivityTracker()
    }
}
