package com.obnenor.merge.di

import android.app.Application
import com.obnenor.merge.notifications.NotificationPublisher

object NotificationsManagerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> NotificationPublisher {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): NotificationPublisher {
        // NotificationPublisher is given the Application, not an arbitrary Context, from scope.
        return NotificationPublisher(scope.f<Application>(Application::class, null, null))
    }
}
