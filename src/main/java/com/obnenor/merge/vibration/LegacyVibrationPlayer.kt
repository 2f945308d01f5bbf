/*
 * Vibrates for a raw millisecond length on devices below API 26, for example 100 ms for Medium,
 * and lets exceptions from the vibrator propagate.
 */
package com.obnenor.merge.vibration

import android.os.Vibrator

class LegacyVibrationPlayer : VibrationPlayer {
    override fun play(
        systemVibrator: Vibrator,
        type: VibrationDuration
    ) {
        val duration = when (type) {
            VibrationDuration.Short -> 10L
            VibrationDuration.Medium -> 100L
            VibrationDuration.Long -> 500L
        }
        systemVibrator.vibrate(duration)
    }
}
