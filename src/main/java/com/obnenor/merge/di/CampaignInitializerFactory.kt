/*
 * Koin factory for CampaignInitializer, registered as a single in ServicesModule. It joins
 * CampaignManager and CampaignTracker with SessionTracker, SubscriptionController and DebugFlags.
 * CampaignTrackerFactory wraps the CampaignManager it resolves from the same container, so both
 * campaign arguments lead to one CampaignManager instance.
 */
package com.obnenor.merge.di

import com.obnenor.core.session.SessionTracker
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.campaigns.CampaignInitializer
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.debug.flags.DebugFlags
import com.obnenor.merge.premium.subscription.SubscriptionController
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CampaignInitializerFactory : Function2<Scope, DefinitionParameters, CampaignInitializer> {
    override fun invoke(scope: Scope, params: DefinitionParameters): CampaignInitializer {
        // All five dependencies are fetched when the initializer is built, not later. A missing
        // definition for any of them throws, and no initializer is created.
        return CampaignInitializer(
            scope.get<CampaignManager>(),
            scope.get<CampaignTracker>(),
            scope.get<SessionTracker>(),
            scope.get<SubscriptionController>(),
            scope.get<DebugFlags>()
        )
    }
}
