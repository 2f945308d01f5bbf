package com.obnenor.merge.di

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.analytics.AnalyticsTracker2

object AnalyticsTrackerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> AnalyticsTracker2 {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): AnalyticsTracker2 {
        // Arguments are positional, so they must follow the constructor order: Application, then
        // ConsentManager.
        return AnalyticsTracker2(
            scope.f<Application>(Application::class, null, null),
            scope.f<ConsentManager>(ConsentManager::class, null, null)
        )
    }

}
