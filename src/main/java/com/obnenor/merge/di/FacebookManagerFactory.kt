/*
 * Koin factory for FacebookManager, internal to this Kotlin module and registered with single in
 * ServicesModule. Its Application is the one initDi binds through androidContext, and its
 * ConsentManager is the ServicesModule single it shares with FlurryManager.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.analytics.FacebookManager

internal object FacebookManagerFactory : (Scope, DefinitionParameters) -> FacebookManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): FacebookManager {
        // Arguments are positional, so they must follow the constructor order: Application, then
        // ConsentManager.
        return FacebookManager(
            scope.get<Application>(Application::class, null, null),
            scope.get<ConsentManager>(ConsentManager::class, null, null)
        )
    }

}
