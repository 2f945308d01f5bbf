/*
 * Checks services the app takes from Koin against Robolectric's system shadows. The player's state
 * is read by reflection, the Vibrator shadow reports the last vibration, and the chooser intent
 * built by the share helper is read back from the activity shadow. Each test starts MainActivity
 * and may flip a GamePrefs setting, then idles so the change reaches the service before the check.
 */
package com.obnenor.merge

import android.content.Context
import android.content.Intent
import android.os.Vibrator
import com.obnenor.merge.audio.MusicPlayer
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.tracking.sharePlainText
import com.obnenor.merge.vibration.VibrationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest : ShellTestBase() {

    /**
     * getDeclaredField throws NoSuchFieldException if MusicPlayer has no field named started.
     */
    private fun musicStarted() = MusicPlayer::class.java.getDeclaredField("started")
        .apply { isAccessible = true }.getBoolean(koin<MusicPlayer>())

    @Test
    fun `V4 music plays while resumed and enabled, stops in background and when switched off`() {
        val controller = start()
        assertTrue(musicStarted())
        // paused right after each start, again and again: closing a player still starting once deadlocked here
        repeat(50) {
            controller.pause()
            idle()
            assertFalse(musicStarted())
            controller.resume()
            idle()
            assertTrue(musicStarted())
        }
        // Switching music off while the activity stays resumed must stop it, with no lifecycle
        // change involved.
        koin<GamePrefs>().isMusicEnabled.set(false)
        idle()
        assertFalse(musicStarted())
    }

    @Test
    fun `V5 vibration follows the setting`() {
        start()
        val system = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val vibrator = shadowOf(system)
        koin<VibrationController>().vibrateLong()
        assertTrue(vibrator.isVibrating)
        // vibrateLong asks for 500 ms, as recorded by the shadow.
        assertEquals(500L, vibrator.milliseconds)
        // Cancelling clears isVibrating, so the last check sees only the vibrateShort call.
        system.cancel()

        koin<GamePrefs>().isVibroEnabled.set(false)
        idle()
        koin<VibrationController>().vibrateShort()
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun `V6 sessions counted after consent, booster credits default to the remote config`() {
        start()
        // Before consent the running session is not counted; grant() takes the count from 0 to 1.
        assertEquals(0, koin<GamePrefs>().sessionCount.get())
        grant()
        assertEquals(1, koin<GamePrefs>().sessionCount.get())
        assertEquals(koin<RemoteConfig>().undoDefaultCount(), koin<BoosterPrefs>().undoCredit().get())
    }

    @Test
    fun `V7 the score is shared as plain text`() {
        val activity = start().get()
        // The comma in the text must come through unchanged in EXTRA_TEXT.
        activity.sharePlainText("My score: 1,000")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals("My score: 1,000", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
