/*
 * Singleton that turns activity lifecycle callbacks into a true/false foreground stream. A resume
 * moves it to Started. When the last started activity stops outside a configuration change, it
 * enters MayStop and posts a delayed main-looper message. That message moves it to Stopped only if
 * nothing resumed first. stateStream emits true on going from Stopped to Started and false on
 * entering Stopped.
 */
package com.obnenor.gandalf.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Tracks application foreground/background state.
 * Allows to change state with delay when we are not in the foreground anymore in order
 * to save some events to continue the session when user re-enters the app (e.g. when photo picker or address book opens).
 * This tracker uses an assumption that all screens are activities.
 */
object SessionTracker: Application.ActivityLifecycleCallbacks, Handler.Callback {

    private fun setState(state: ActivityState) {
        if (state == currentState) return

        when (state) {
            ActivityState.Started -> {
                // Going from MayStop to Started emits nothing, so a quick return continues the
                // same session.
                if (currentState == ActivityState.Stopped) stateSubject.onNext(true)
                cancelStopTimer()
            }
            ActivityState.Stopped -> {
                stateSubject.onNext(false)
                cancelStopTimer()
            }
            // Example: with the 2000 ms default, a resume within two seconds removes the pending
            // MSG_STOP, and no false is emitted.
            ActivityState.MayStop -> scheduleStop()
        }
        currentState = state
    }

    private fun scheduleStop() {
        cancelStopTimer()
        handler.sendEmptyMessageDelayed(MSG_STOP, timeoutMillis)
    }

    private fun cancelStopTimer() {
        handler.removeMessages(MSG_STOP)
    }

    private var application: Application? = null

    private const val MSG_STOP = 1

    private var startedActivityCount = 0
    private var wasChangingConfigurations = false

    /**
     * Starts as Stopped, so the first resume emits true.
     */
    private var currentState = ActivityState.Stopped
    private val stateSubject: Subject<Boolean> = PublishSubject.create()

    private val handler = Handler(Looper.getMainLooper(), this)
    private var timeoutMillis = 2000L

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivityCount++
        wasChangingConfigurations = false
    }

    override fun onActivityResumed(activity: Activity) {
        if (currentState != ActivityState.Started) setState(ActivityState.Started)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
        if (startedActivityCount == 0) {
            // A rotation stops and recreates the activity. Skipping MayStop here keeps that brief
            // zero count from looking like leaving the app.
            wasChangingConfigurations = activity.isChangingConfigurations
            if (!wasChangingConfigurations) setState(ActivityState.MayStop)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    fun register(application: Application, timeout: Long = 2000L) {
        // A repeated call is ignored, including its timeout argument.
        if (SessionTracker.application != null) return // double registration
        SessionTracker.application = application
        timeoutMillis = timeout
        application.registerActivityLifecycleCallbacks(this)
    }

    val stateStream: Observable<Boolean>
        get() = stateSubject

    /**
     * Affects only stops scheduled after this call. A message already posted keeps its original
     * delay.
     */
    fun setTimeout(timeout: Long) {
        timeoutMillis = timeout
    }

    /**
     * The state check drops a stale MSG_STOP once the state has left MayStop. Returning true marks
     * the message as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (currentState == ActivityState.MayStop) setState(ActivityState.Stopped)
        return true
    }
}
