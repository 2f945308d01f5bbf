package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.AnalyticsTracker2
import com.obnenor.merge.analytics.AppSettings
import com.obnenor.merge.analytics.ConfigLoader

object AppServicesFactory : (Scope, DefinitionParameters) -> AnalyticsTracker {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AnalyticsTracker {
        // Needs AnalyticsTracker2, ConfigLoader and AppSettings, which other factories here
        // produce, so none of those may require an AnalyticsTracker. Argument order must match the
        // constructor.
        return AnalyticsTracker(
            scope.get<Application>(Application::class, null, null),
            scope.get<ConsentManager>(ConsentManager::class, null, null),
            scope.get<AnalyticsTracker2>(AnalyticsTracker2::class, null, null),
            scope.get<ConfigLoader>(ConfigLoader::class, null, null),
            scope.get<AppSettings>(AppSettings::class, null, null),
            scope.get<CampaignManager>(CampaignManager::class, null, null)
        )
    }

}
