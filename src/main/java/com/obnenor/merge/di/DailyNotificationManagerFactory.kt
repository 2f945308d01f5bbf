/*
 * Koin factory for DailyNotificationManager, registered with single in ServicesModule. Its Context
 * is whatever Context the container binds, which initDi provides through androidContext.
 */
package com.obnenor.merge.di

import android.content.Context
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.notifications.DailyNotificationManager
import com.obnenor.merge.notifications.TimeChangedEvent
import com.obnenor.merge.notifications.NotificationPublisher
import com.obnenor.merge.notifications.AlarmScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * TimeChangedEventFactory makes a new event per call, but because it is registered as a single,
 * this manager shares that one instance with every other user.
 */
object DailyNotificationManagerFactory : Function2<Scope, DefinitionParameters, DailyNotificationManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): DailyNotificationManager {
        // Each dependency is resolved from this scope when the manager is created. Arguments are
        // positional and must follow the constructor order. A missing definition throws at
        // resolution.
        return DailyNotificationManager(
            scope.get<Context>(),
            scope.get<TimeChangedEvent>(),
            scope.get<NotificationPublisher>(),
            scope.get<AlarmScheduler>(),
            scope.get<GamePrefs>()
        )
    }
}
