/*
 * Runs a countdown that ticks once per second, takes its length from remoteConfig.timerDuration
 * and reports ticks and completion through replaceable listener lambdas. On construction it
 * subscribes to the StartCondition stream: START begins a fresh countdown, and FINISHED stops it
 * and clears the remaining time. Each tick saves remainingMillis, so stopTimer followed by resume
 * continues from the last tick.
 */
package com.obnenor.merge.tracking

import android.annotation.SuppressLint
import android.os.CountDownTimer
import com.obnenor.merge.game.decks.StartCondition
import com.obnenor.merge.remoteconfig.RemoteConfig

class CountdownTimerController(
    private val gameCondition: StartCondition,
    private val remoteConfig: RemoteConfig
) {
    private var running: Boolean = false

    /**
     * Assigned only in startTimer, and stopTimer touches it only while running is true.
     */
    private lateinit var innerTimer: CountDownTimer

    var onTickListener: (milliseconds: Long) -> Unit = {}
    var onFinishListener: () -> Unit = {}

    private var remainingMillis = remoteConfig.timerDuration

    init {
        observeGameCondition()
    }

    @SuppressLint("CheckResult")
    fun observeGameCondition() {
        // distinctUntilChanged drops repeated values, so a second START in a row does not restart
        // the countdown.
        gameCondition.conditionSubject.distinctUntilChanged().subscribe {
            it?.let { condition ->
                when (condition) {
                    StartCondition.Condition.START -> start()
                    StartCondition.Condition.FINISHED -> reset()
                    else -> Unit
                }
            }
        }
    }

    fun stopTimer() {
        if (!running) return

        innerTimer.cancel()
        running = false
    }

    fun start() {
        stopTimer()
        remainingMillis = remoteConfig.timerDuration
        startTimer()
    }

    /**
     * Starts a full countdown that calls [onFinish] when it runs out.
     */
    fun start(onFinish: () -> Unit) {
        onFinishListener = onFinish
        start()
    }

    fun restart() = start()

    fun release() = stopTimer()

    fun reset() {
        stopTimer()
        remainingMillis = 0
    }

    fun resume() {
        startTimer()
    }

    fun startTimer() {
        // With zero remaining time, after reset or a finished countdown, resume does nothing until
        // start reloads the duration.
        if (running || remainingMillis == 0L) return
        running = true

        innerTimer = object : CountDownTimer(remainingMillis, 1000) {
            override fun onFinish() {
                // reset runs before the listener, so the listener can call start without being
                // stopped by the running guard.
                reset()
                onFinishListener()
            }

            override fun onTick(millisUntilFinished: Long) {
                remainingMillis = millisUntilFinished
                onTickListener(millisUntilFinished)
            }
        }.start()
    }
}
