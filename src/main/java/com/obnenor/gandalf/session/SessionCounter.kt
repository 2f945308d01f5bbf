/*
 * Counts app sessions in GeneralPreferences once markActivated has been called. It combines
 * SessionTracker's foreground events with a one-shot activation signal. After activation, each
 * return to the foreground bumps both the total counter and the version counter. If a foreground
 * event arrived before activation, activation itself counts that current session.
 */
package com.obnenor.gandalf.session

import android.annotation.SuppressLint
import com.obnenor.gandalf.campaign.GeneralPreferences
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject

internal class SessionCounter(
    private val storage: GeneralPreferences,
    private val sessionTracker: SessionTracker
) {
    private var isActivated = false
    private var resumeSubject = PublishSubject.create<Boolean>()

    init {
        subscribeToSessions()
    }

    private object PairCombiner: BiFunction<Boolean, Boolean, Pair<Boolean, Boolean>>
    {
        override fun apply(t1: Boolean, t2: Boolean): Pair<Boolean, Boolean> {
            return t1 to t2
        }

    }
    private object TruthyPredicate: Predicate<Boolean> {
        override fun test(t: Boolean): Boolean {
            return t
        }

    }
    @SuppressLint("CheckResult")
    private fun subscribeToSessions() {
        // combineLatest emits only after both sources have emitted, so no session counts before
        // markActivated. After that, each true from stateStream triggers another emission.
        Observable.combineLatest(observeSessionStart(), resumeSubject, PairCombiner)
            .subscribe { increment() }
    }

    private fun observeSessionStart(): Observable<Boolean> {
        return sessionTracker.stateStream.filter(TruthyPredicate)
    }

    val sessionCount: Int
        get() = storage.versionSessionCounter

    /**
     * Example: a total of 5 and a version count of 2 become 6 and 3.
     */
    private fun increment() {
        if (isActivated) {
            storage.sessionCounter++
            val valueSession: Int = storage.versionSessionCounter
            storage.versionSessionCounter = valueSession + 1
        }
    }

    @SuppressLint("CheckResult")
    fun markActivated() {
        // This early return stops resumeSubject from emitting twice, which would make
        // combineLatest count an extra session.
        if (isActivated) return
        isActivated = true
        resumeSubject.onNext(true)
    }
}
