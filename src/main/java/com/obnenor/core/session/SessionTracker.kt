/*
 * Derives foreground state from activity lifecycle callbacks. When the count of started activities
 * falls to zero outside a configuration change, the state becomes MayStop and a delayed handler
 * message is queued. A resume before it fires returns to Started; otherwise handleMessage moves to
 * Stopped and emits false. True is emitted only on leaving Stopped. Callbacks and the handler run
 * on the main thread, so the fields need no locking.
 */
package com.obnenor.core.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.ref.WeakReference
import timber.log.Timber

object SessionTracker: Application.ActivityLifecycleCallbacks, Handler.Callback {

    /**
     * Starting as Stopped makes the first resume emit true.
     */
    private var state = SessionState.Stopped
    private var startedCount = 0

    private var changingConfigs = false
    private var skipStop = false
    private var timeoutMillis = 2000L

    private val handler = Handler(Looper.getMainLooper(), this)
    private var application: Application? = null

    /**
     * A PublishSubject replays nothing, so subscribers see only transitions made after they
     * subscribe.
     */
    private val foregroundSubject: Subject<Boolean> = PublishSubject.create()


    fun Application.initSessionTracker(timeoutMillis: Long = 2000L) {
        SessionTracker.initialize(this, timeoutMillis)
    }

    /**
     * Initialize tracker
     *
     * @param application app instance
     * @param timeoutMillis timeout in millis before processing tracker stop
     */
    fun initialize(application: Application, timeoutMillis: Long = 2000L) {
        // Repeat calls are ignored, including their timeoutMillis, so the callbacks are registered
        // only once.
        if(this.application != null) return
        this.application = application
        this.timeoutMillis = timeoutMillis
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * @return observable to watch for application state
     */
    fun observeForeground(): Observable<Boolean> = foregroundSubject

    /**
     * Sets the tracker timeout
     *
     * @param timeoutMillis timeout in millis before processing tracker stop
     */
    fun setTimeout(timeoutMillis: Long) {
        this.timeoutMillis = timeoutMillis
    }

    /**
     * Removing the old message first keeps a single pending stop and restarts its countdown.
     */
    private fun scheduleStop() {
        cancelStopTimer()
        handler.sendEmptyMessageDelayed(1, timeoutMillis)
    }

    private fun cancelStopTimer() {
        handler.removeMessages(1)
    }

    private var currentActivity: WeakReference<Activity>? = null
    fun getCurrentActivity(): Activity? = currentActivity?.get()

    private fun setState(newState: SessionState) {
        if (newState == state) return
        Timber.i("State: $newState")
        when(newState) {
            SessionState.Started -> {
                // From MayStop, listeners never saw false, so no true is sent and the pending stop
                // is just cancelled.
                if(state == SessionState.Stopped) {
                    foregroundSubject.onNext(true)
                }
                cancelStopTimer()
            }
            SessionState.Stopped -> {
                foregroundSubject.onNext(false)
                cancelStopTimer()
            }
            SessionState.MayStop -> scheduleStop()
        }
        // Assigned last so the branches above compare against the previous state.
        state = newState
    }

    override fun handleMessage(msg: Message): Boolean {
        if (state == SessionState.MayStop) {
            setState(SessionState.Stopped)
        }
        return true
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        if (state != SessionState.Started) setState(SessionState.Started)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount += 1
        changingConfigs = false
        skipStop = false
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount -= 1
        if (startedCount == 0) {
            // During a configuration change the recreated activity starts again, so no stop is
            // scheduled.
            changingConfigs = activity.isChangingConfigurations
            if (!changingConfigs) {
                if (!skipStop) {
                    // Example with 2000 ms: the last stop at t=0 queues the message for t=2000. A
                    // resume at t=500 removes it; otherwise Stopped follows.
                    setState(SessionState.MayStop)
                } else {
                    skipStop = false
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
