/*
 * Gates every vibration on the isVibroEnabled preference: the init subscription copies each
 * emitted value into enabled. The system Vibrator and the API-dependent player are both created
 * lazily on the first vibration that passes the check, so while the setting is off neither is
 * touched.
 */
package com.obnenor.merge.vibration

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Vibrator
import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.rxkotlin.subscribeBy

@SuppressLint("CheckResult")
class VibrationController(private val context: Context, prefs: GamePrefs) {
    private val vibratorLazy = lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private val playerLazy = lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EffectVibrationPlayer()
        } else {
            LegacyVibrationPlayer()
        }
    }

    /**
     * Stays false until the preference observable emits its first value, so calls made before then
     * do nothing.
     */
    private var enabled = false

    init {
        prefs.isVibroEnabled.asObservable().subscribeBy(
            onNext = {
                enabled = it
            }
        )
    }

    private fun vibrate(type: VibrationDuration) {
        if (!enabled) return
        // The player is resolved before the vibrator because Kotlin evaluates the receiver before
        // the arguments.
        player.play(vibrator, type)
    }

    fun vibrateShort() {
        vibrate(VibrationDuration.Short)
    }

    fun vibrateLong() {
        vibrate(VibrationDuration.Long)
    }

    fun vibrateMedium() {
        vibrate(VibrationDuration.Medium)
    }

    /**
     * Plays the same Short duration as vibrateShort.
     */
    fun vibrateBrief() {
        vibrate(VibrationDuration.Short)
    }

    private val player: VibrationPlayer
        get() = playerLazy.value

    private val vibrator: Vibrator
        get() = vibratorLazy.value
}
