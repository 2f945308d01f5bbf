/*
 * Tests the settings screen, reached in two ways. From the pause dialog, its close opens settings
 * marked fromPause, and going back reopens the pause dialog. Opened directly, the switches write
 * GamePrefs and follow later changes to it. The premium switch runs the premium screen and stays
 * off when that screen closes unbought. The rules screen opens from settings and returns to it.
 */
package com.obnenor.merge.settings

import androidx.appcompat.widget.SwitchCompat
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.GameFragment
import com.obnenor.merge.game.R
import com.obnenor.merge.pause.dialog.GamePauseDialog
import com.obnenor.merge.premium.PremiumFragment
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.settings.rules.RulesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppScreenTest() {

    @Test
    fun pauseCloseOpensSettingsWhoseBackReopensThePause() {
        launch()
        shown<GameFragment>()!!.showPauseDialog()
        idle()
        shown<GamePauseDialog>()!!.click(R.id.btnClose)
        assertNull(shown<GamePauseDialog>())
        val settings = shown<SettingsFragment>()!!
        assertTrue(settings.fromPause)

        settings.click(R.id.r)
        assertNull(shown<SettingsFragment>())
        assertNotNull(shown<GamePauseDialog>())
    }

    @Test
    fun switchesAreStoredAndFollowThePrefsAndRulesOpenAndClose() {
        launch()
        open(Screens.settingsScreen(false))
        val settings = shown<SettingsFragment>()!!
        val prefs = GamePrefs(app)
        val sound = settings.view<SwitchCompat>(R.id.q1)
        assertTrue(sound.isChecked)
        assertEquals(app.getString(R.string.settings_screen_catris_on), sound.text)

        settings.click(R.id.q1)
        settings.click(R.id.r1)
        // After the two taps, sound and vibration are off while music keeps its true value. The
        // sound switch's label follows its new state.
        assertFalse(prefs.isSoundEnabled.get())
        assertFalse(prefs.isVibroEnabled.get())
        assertTrue(prefs.isMusicEnabled.get())
        assertEquals(app.getString(R.string.settings_screen_catris_off), sound.text)

        // The pref is changed directly rather than by a tap, so the switch can only show it by
        // following the stored value.
        prefs.isMusicEnabled.set(false)
        idle()
        assertFalse(settings.view<SwitchCompat>(R.id.o1).isChecked)
        // the premium switch presents the subscription campaign: its premium screen; closed unbought,
        // the switch stays off and can be tapped again
        val premium = settings.view<SwitchCompat>(R.id.p1)
        assertTrue(premium.isEnabled)
        settings.click(R.id.p1)
        shown<PremiumFragment>()!!.click(R.id.btnClose)
        assertFalse(premium.isChecked)
        assertTrue(premium.isEnabled)

        settings.click(R.id.W)
        val rules = shown<RulesFragment>()!!
        rules.click(R.id.btnBack)
        assertNull(shown<RulesFragment>())
        // Going back from rules returns to settings instead of leaving it.
        assertNotNull(shown<SettingsFragment>())
    }
}
