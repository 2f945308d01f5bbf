package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.analytics.AppSettings

internal object RemoteConfigServiceFactory : (Scope, DefinitionParameters) -> AppSettings {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AppSettings {
        // AppSettings takes the same Application and ConsentManager pair that AnalyticsTracker2
        // takes.
        return AppSettings(
            scope.get<Application>(Application::class, null, null),
            scope.get<ConsentManager>(ConsentManager::class, null, null)
        )
    }

}
