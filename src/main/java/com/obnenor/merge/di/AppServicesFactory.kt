package com.obnenor.merge.di

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.AnalyticsTracker2
import com.obnenor.merge.analytics.AppSettings
import com.obnenor.merge.analytics.ConfigLoader

object AppServicesFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> AnalyticsTracker {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): AnalyticsTracker {
        // Needs AnalyticsTracker2, ConfigLoader and AppSettings, which other factories here
        // produce, so none of those may require an AnalyticsTracker. Argument order must match the
        // constructor.
        return AnalyticsTracker(
            scope.f<Application>(Application::class, null, null),
            scope.f<ConsentManager>(ConsentManager::class, null, null),
            scope.f<AnalyticsTracker2>(AnalyticsTracker2::class, null, null),
            scope.f<ConfigLoader>(ConfigLoader::class, null, null),
            scope.f<AppSettings>(AppSettings::class, null, null),
            scope.f<CampaignManager>(CampaignManager::class, null, null)
        )
    }

}
