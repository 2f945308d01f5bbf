/*
 * Koin factory registered with single in ServicesModule, so the one TimeChangedEvent it yields is
 * the instance DailyNotificationManagerFactory receives.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.notifications.TimeChangedEvent

object TimeChangedEventFactory : (Scope, DefinitionParameters) -> TimeChangedEvent {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): TimeChangedEvent {
        // Needs nothing from scope; each call returns a fresh TimeChangedEvent.
        return TimeChangedEvent()
    }
}
