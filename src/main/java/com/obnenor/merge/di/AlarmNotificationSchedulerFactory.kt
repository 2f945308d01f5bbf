package com.obnenor.merge.di

import android.app.AlarmManager
import android.content.Context
import com.obnenor.merge.notifications.AlarmScheduler

object AlarmNotificationSchedulerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> AlarmScheduler {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): AlarmScheduler {
        // The AlarmManager argument is the type AlarmManagerFactory produces; Context comes first
        // to match the constructor.
        return AlarmScheduler(
            scope.f<Context>(Context::class, null, null),
            scope.f<AlarmManager>(AlarmManager::class, null, null)
        )
    }
}
