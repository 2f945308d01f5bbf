/*
 * Relays time-change signals through a PublishSubject; only subscribers present at the moment of a
 * signal receive it.
 */
package com.obnenor.merge.notifications

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class TimeChangedEvent {

    private val timeChangeSubject = PublishSubject.create<Boolean>()

    fun notifyTimeChanged() {
        timeChangeSubject.onNext(true)
    }

    fun observeTimeChanges(): Observable<Boolean> {
        return timeChangeSubject
    }
}
