/*
 * Koin factory for NotificationPublisher, registered as a single in ServicesModule. The
 * Application it asks for is the one initDi binds through androidContext.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.merge.notifications.NotificationPublisher

object NotificationPublisherFactory : (Scope, DefinitionParameters) -> NotificationPublisher {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): NotificationPublisher {
        // NotificationPublisher is given the Application, not an arbitrary Context, from scope.
        return NotificationPublisher(scope.get<Application>(Application::class, null, null))
    }
}
