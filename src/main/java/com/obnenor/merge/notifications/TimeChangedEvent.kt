package com.obnenor.merge.notifications

import h.a.Observable
import h.a.m0.PublishSubject

class TimeChangedEvent {

    /**
     * Nothing is replayed, so only events after subscribing are received.
     */
    private val timeChangeSubject = PublishSubject.create<Boolean>()

    fun notifyTimeChanged() {
        timeChangeSubject.onNext(true)
    }

    fun observeTimeChanges(): Observable<Boolean> {
        return timeChangeSubject
    }
}
