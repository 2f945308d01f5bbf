package com.obnenor.merge.di

import android.app.AlarmManager
import android.content.Context

object AlarmManagerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> AlarmManager {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): AlarmManager {
        // The non-null cast throws if getSystemService returns null or another type.
        return scope.f<Context>(Context::class, null, null).getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
