/*
 * Builds the AlarmScheduler for the dependency scope and resolves both of its dependencies from
 * that same scope.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.AlarmManager
import android.content.Context
import com.obnenor.merge.notifications.AlarmScheduler

object AlarmNotificationSchedulerFactory : (Scope, DefinitionParameters) -> AlarmScheduler {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AlarmScheduler {
        // Context comes first and AlarmManager second, and if either definition is missing from
        // the scope, its lookup throws.
        return AlarmScheduler(
            scope.get<Context>(Context::class, null, null),
            scope.get<AlarmManager>(AlarmManager::class, null, null)
        )
    }
}
