package com.obnenor.merge.di

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.analytics.AppSettings

object RemoteConfigServiceFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> AppSettings {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): AppSettings {
        // AppSettings takes the same Application and ConsentManager pair that AnalyticsTracker2
        // takes.
        return AppSettings(
            scope.f<Application>(Application::class, null, null),
            scope.f<ConsentManager>(ConsentManager::class, null, null)
        )
    }

}
