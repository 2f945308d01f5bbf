package com.obnenor.merge.di

import com.obnenor.merge.services.ServiceBundle
import com.obnenor.merge.data.prefs.AppPreferences
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.session.SessionTracker
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ServiceBundleFactory : Function2<Scope, DefinitionParameters, ServiceBundle> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ServiceBundle {
        // All three are fetched when the bundle is first built. If any has no definition, creating
        // the bundle fails.
        return ServiceBundle(
            scope.get<AppPreferences>(),
            scope.get<ConsentManager>(),
            scope.get<SessionTracker>()
        )
    }
}
