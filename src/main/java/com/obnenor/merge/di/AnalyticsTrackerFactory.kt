package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.analytics.AnalyticsTracker2

internal object AnalyticsTrackerFactory : (Scope, DefinitionParameters) -> AnalyticsTracker2 {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AnalyticsTracker2 {
        // Arguments are positional, so they must follow the constructor order: Application, then
        // ConsentManager.
        return AnalyticsTracker2(
            scope.get<Application>(Application::class, null, null),
            scope.get<ConsentManager>(ConsentManager::class, null, null)
        )
    }

}
