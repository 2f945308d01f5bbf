package com.obnenor.merge.di

import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.campaigns.CampaignTracker

/**
 * Wraps the CampaignManager from scope in a new CampaignTracker on every call.
 */
object CampaignManagerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> CampaignTracker {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): CampaignTracker {
        return CampaignTracker(scope.f<CampaignManager>(CampaignManager::class, null, null))
    }

}
