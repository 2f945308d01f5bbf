/*
 * Plays one-shot vibrations through VibrationEffect, which exists only from API 26, matching the
 * TargetApi annotation and the SDK check in VibrationController. Each duration's effect is built
 * on first use and cached by its ordinal. Any exception from the vibrator is logged with Timber
 * and not rethrown.
 */
package com.obnenor.merge.vibration

import android.annotation.TargetApi
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import timber.log.Timber

@TargetApi(Build.VERSION_CODES.O)
class EffectVibrationPlayer : VibrationPlayer {
    override fun play(
        systemVibrator: Vibrator,
        type: VibrationDuration
    ) {
        try {
            systemVibrator.vibrate(getEffect(type))
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    // One effect per duration, created on first use
    private val effectCache = arrayOfNulls<VibrationEffect?>(VibrationDuration.values().size)

    private fun createEffect(type: VibrationDuration): VibrationEffect {
        // Short, Medium and Long map to 10, 100 and 500 ms at default amplitude, the same lengths
        // LegacyVibrationPlayer uses.
        return when (type) {
            VibrationDuration.Short -> VibrationEffect.createOneShot(
                10,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
            VibrationDuration.Medium -> VibrationEffect.createOneShot(
                100,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
            VibrationDuration.Long -> VibrationEffect.createOneShot(
                500,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
        }
    }

    private fun getEffect(type: VibrationDuration): VibrationEffect {
        // The ordinal indexes safely because the cache is sized to
        // VibrationDuration.values().size.
        val existing = effectCache[type.ordinal]
        return existing ?: createEffect(type).also { effectCache[type.ordinal] = it }
    }
}
