/*
 * Builds the platform AlarmManager for the dependency scope from whatever Context that scope
 * provides.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.AlarmManager
import android.content.Context

object AlarmManagerFactory : (Scope, DefinitionParameters) -> AlarmManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AlarmManager {
        // If the service lookup returns null, this non-null cast throws rather than passing null
        // along.
        return scope.get<Context>(Context::class, null, null).getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
