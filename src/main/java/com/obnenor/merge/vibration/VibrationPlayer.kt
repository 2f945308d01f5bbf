/*
 * Strategy chosen by API level in VibrationController, which passes the system Vibrator in on each
 * call.
 */
package com.obnenor.merge.vibration

import android.os.Vibrator

interface VibrationPlayer {
    fun play(
        systemVibrator: Vibrator,
        type: VibrationDuration
    )
}
