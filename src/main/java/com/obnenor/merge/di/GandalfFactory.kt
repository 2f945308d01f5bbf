package com.obnenor.merge.di

import android.app.Application
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.prefs.GamePrefs
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GandalfFactory : Function2<Scope, DefinitionParameters, CampaignManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): CampaignManager {
        // Needs an Application definition in the scope. Construction is left to
        // createCampaignManager.
        return createCampaignManager(
            scope.get<Application>(),
            scope.get<GamePrefs>()
        )
    }
}

/**
 * The campaign engine for this app: named by the package, with the bundled default campaigns from
 * assets, for the user of this install (its client id).
 */
internal fun createCampaignManager(app: Application, prefs: GamePrefs) =
    CampaignManager(app, app.packageName, "gandalf/default_campaigns.json", prefs.clientId.get())
