package com.obnenor.merge.di

import android.content.Context
import com.obnenor.merge.data.prefs.AppPreferences
import com.obnenor.merge.notifications.NotificationsManager
import com.obnenor.merge.notifications.NotificationChannels
import com.obnenor.merge.notifications.NotificationTextProvider
import com.obnenor.merge.notifications.NotificationScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NotificationsFactory : Function2<Scope, DefinitionParameters, NotificationsManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): NotificationsManager {
        // Each dependency is resolved from this scope when the manager is created. Arguments are
        // positional and must follow the constructor order. A missing definition throws at
        // resolution.
        return NotificationsManager(
            scope.get<Context>(),
            scope.get<NotificationScheduler>(),
            scope.get<NotificationChannels>(),
            scope.get<NotificationTextProvider>(),
            scope.get<AppPreferences>()
        )
    }
}
