/*
 * Turns phone shakes into a callback for debug tools, doing nothing unless debugEnabled is set.
 * The Seismic detector pushes each shake into a subject. startListening starts the sensor and
 * subscribes the listener through a 500 ms debounce on the main thread. stopListening disposes
 * that subscription and stops the detector.
 */
package com.obnenor.merge.debug

import android.app.Activity
import android.content.Context
import android.hardware.SensorManager
import com.obnenor.merge.animation.debugEnabled
import com.squareup.seismic.ShakeDetector as SeismicShakeDetector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class ShakeDetector : SeismicShakeDetector.Listener {

    /**
     * Created on first use, so no detector exists until a listening call runs with debugging
     * enabled.
     */
    private val detectorLazy = lazy {
        SeismicShakeDetector(this)
    }
    private val shakerSubject = PublishSubject.create<Unit>()
    private var subscription: Disposable? = null

    override fun hearShake() {
        shakerSubject.onNext(Unit)
    }

    fun startListening(activity: Activity, listener: () -> Unit) {
        if (debugEnabled.not()) return
        val detector = getDetector()
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        detector.start(sensorManager)
        // Drops any earlier subscription so repeated starts don't invoke two listeners per shake.
        subscription?.dispose()
        subscription = shakerSubject
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                listener()
            })
    }

    fun stopListening() {
        if (debugEnabled.not()) return
        subscription?.dispose()
        getDetector().stop()
    }

    private fun getDetector(): SeismicShakeDetector {
        return detectorLazy.value
    }
}
