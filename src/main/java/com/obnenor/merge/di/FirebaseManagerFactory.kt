/*
 * Koin factory for FirebaseManager, internal to this Kotlin module. ServicesModule registers it
 * with single, so although invoke builds a new manager, the container calls it only once.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.merge.analytics.FirebaseManager

internal object FirebaseManagerFactory : (Scope, DefinitionParameters) -> FirebaseManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): FirebaseManager {
        // FirebaseManager depends only on the Application; each call builds a new one.
        return FirebaseManager(scope.get<Application>(Application::class, null, null))
    }

}
