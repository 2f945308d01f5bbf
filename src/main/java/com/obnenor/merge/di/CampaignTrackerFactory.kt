/*
 * Koin factory for CampaignTracker; ServicesModule registers it with single, so despite a new
 * tracker per call, only one is ever built.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.campaigns.CampaignTracker

/**
 * Wraps the CampaignManager from scope in a new CampaignTracker on every call.
 */
object CampaignTrackerFactory : (Scope, DefinitionParameters) -> CampaignTracker {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): CampaignTracker {
        return CampaignTracker(scope.get<CampaignManager>(CampaignManager::class, null, null))
    }

}
