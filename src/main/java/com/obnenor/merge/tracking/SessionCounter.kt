/*
 * Keeps a session count in a stored preference and publishes each new total.
 */
package com.obnenor.merge.tracking

import android.annotation.SuppressLint
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.session.SessionTracker
import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject

class SessionCounter(generalPrefs: GamePrefs, private val gdpr: ConsentManager, private val sessionTracker: SessionTracker) {

    private val sessionCountPref = generalPrefs.sessionCount

    private val sessionCountSubject = PublishSubject.create<Int>()
    val sessionCountChanges: PublishSubject<Int>
        get() = sessionCountSubject

    @SuppressLint("CheckResult")
    fun observeSessions() {
        // combineLatest fires once both filtered streams have emitted true. It fires again on each
        // later true from either stream, and each firing adds one to the stored count.
        Observables.combineLatest(
            sessionTracker.observeForeground().filter { isInForeground -> isInForeground },
            gdpr.granted.filter { gdprGranted -> gdprGranted }
        ).subscribeBy {
            sessionCountPref.set(sessionCountPref.get() + 1)
            sessionCountSubject.onNext(sessionCountPref.get())
        }
    }
}
