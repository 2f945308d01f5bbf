/*
 * Koin factory for FlurryManager, internal to this Kotlin module and registered as a single. Its
 * ConsentManager is the same single instance FacebookManager receives, so both read one
 * ConsentManager object.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.analytics.FlurryManager

internal object FlurryManagerFactory : (Scope, DefinitionParameters) -> FlurryManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): FlurryManager {
        // FlurryManager takes the same Application and ConsentManager pair that FacebookManager
        // takes.
        return FlurryManager(
            scope.get<Application>(Application::class, null, null),
            scope.get<ConsentManager>(ConsentManager::class, null, null)
        )
    }

}
