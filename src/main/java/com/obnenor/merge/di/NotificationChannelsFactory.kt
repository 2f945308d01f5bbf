package com.obnenor.merge.di

import com.obnenor.merge.notifications.TimeChangedEvent

object NotificationChannelsFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> TimeChangedEvent {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): TimeChangedEvent {
        // Needs nothing from scope; each call returns a fresh TimeChangedEvent.
        return TimeChangedEvent()
    }
}
