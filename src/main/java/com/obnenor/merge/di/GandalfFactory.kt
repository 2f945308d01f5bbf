package com.obnenor.merge.di

import android.app.Application
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.data.prefs.AppPreferences
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GandalfFactory : Function2<Scope, DefinitionParameters, CampaignManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): CampaignManager {
        // Needs an Application definition in the scope. Construction is left to
        // createGandalfConfig.
        return createGandalfConfig(
            scope.get<Application>(),
            scope.get<AppPreferences>()
        )
    }
}
