/*
 * Turns activity lifecycle callbacks into Boolean streams that tell whether any activity, or any
 * BaseActivity subclass, is created, started or resumed. The created and started states keep
 * counters and emit only when a count moves between zero and one. The resumed state has no counter
 * and follows each pause and resume directly. No callbacks arrive until register has been called
 * with the Application.
 */
package com.obnenor.merge.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obnenor.core.process.ActivityLifecycleListener
import com.obnenor.merge.common.base.BaseActivity
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class ActivityTracker : ActivityLifecycleListener {

    /**
     * Counts activities between onActivityStarted and onActivityStopped. For example, starting A
     * and then B gives 2, and stopping A leaves 1, so no false is emitted.
     */
    private var startedCount = 0
    private var createdCount = 0
    private var baseStartedCount = 0
    private var baseCreatedCount = 0

    /**
     * A BehaviorSubject replays its latest value, so a new subscriber gets the current state at
     * once, which is false before any callback.
     */
    private val resumedSubject = BehaviorSubject.createDefault(false)
    private val startedSubject = BehaviorSubject.createDefault(false)
    private val createdSubject = BehaviorSubject.createDefault(false)

    // Same states, counted only for activities extending BaseActivity
    private val baseResumedSubject = BehaviorSubject.createDefault(false)
    private val baseStartedSubject = BehaviorSubject.createDefault(false)
    private val baseCreatedSubject = BehaviorSubject.createDefault(false)

    private fun isBaseActivity(activity: Activity): Boolean = activity is BaseActivity

    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun startedObservable(base: Boolean = false): Observable<Boolean> =
        if (base) baseStartedSubject else startedSubject

    fun resumedObservable(base: Boolean): Observable<Boolean> =
        if (base) baseResumedSubject else resumedSubject

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        createdCount++
        if (createdCount == 1) {
            // Emits true only on the step from 0 to 1, so opening a second activity emits nothing.
            createdSubject.onNext(true)
        }

        if (isBaseActivity(activity)) {
            baseCreatedCount++
            if (baseCreatedCount == 1) {
                baseCreatedSubject.onNext(true)
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        createdCount--
        if (createdCount == 0) {
            createdSubject.onNext(false)
        }

        if (isBaseActivity(activity)) {
            baseCreatedCount--
            if (baseCreatedCount == 0) {
                baseCreatedSubject.onNext(false)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Each pause emits false and each resume emits true, so the stream shows whichever of
        // these callbacks arrived last.
        resumedSubject.onNext(false)
        if (isBaseActivity(activity)) {
            baseResumedSubject.onNext(false)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        resumedSubject.onNext(true)
        if (isBaseActivity(activity)) {
            baseResumedSubject.onNext(true)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
            startedSubject.onNext(true)
        }

        if (isBaseActivity(activity)) {
            baseStartedCount++
            if (baseStartedCount == 1) {
                baseStartedSubject.onNext(true)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) {
            // Emits false only when the last started activity stops, leaving no started activity.
            startedSubject.onNext(false)
        }

        if (isBaseActivity(activity)) {
            baseStartedCount--
            if (baseStartedCount == 0) {
                baseStartedSubject.onNext(false)
            }
        }
    }
}
