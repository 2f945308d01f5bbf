/*
 * Assembles the AnalyticsTracker from six dependencies in the scope: the Application, consent
 * handling, the Facebook, Firebase and Flurry managers, and the campaign manager. Each one is
 * looked up by class alone, with no qualifier or parameters, so the scope must hold an unqualified
 * definition for every one of these types or the lookup throws.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.FacebookManager
import com.obnenor.merge.analytics.FlurryManager
import com.obnenor.merge.analytics.FirebaseManager

/**
 * As a stateless singleton object, one instance can serve every resolution in any scope.
 */
object AnalyticsTrackerFactory : (Scope, DefinitionParameters) -> AnalyticsTracker {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AnalyticsTracker {
        // Needs FacebookManager, FirebaseManager and FlurryManager, which other factories here
        // produce, so none of those may require an AnalyticsTracker. Argument order must match the
        // constructor.
        return AnalyticsTracker(
            scope.get<Application>(Application::class, null, null),
            scope.get<ConsentManager>(ConsentManager::class, null, null),
            scope.get<FacebookManager>(FacebookManager::class, null, null),
            scope.get<FirebaseManager>(FirebaseManager::class, null, null),
            scope.get<FlurryManager>(FlurryManager::class, null, null),
            scope.get<CampaignManager>(CampaignManager::class, null, null)
        )
    }

}
