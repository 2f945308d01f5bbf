package com.obnenor.merge.di

import com.obnenor.merge.campaigns.CampaignsManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CampaignsManagerFactory : Function2<Scope, DefinitionParameters, CampaignsManager> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CampaignsManager {
        // Each argument gets its type from the CampaignsManager parameter in the same position.
        return CampaignsManager(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
