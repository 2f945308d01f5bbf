/*
 * Walks the six-page tutorial from a first start. Five next taps reach the last page, whose button
 * then reads finish. A sixth tap opens the game and stores tutorialFinished, so a later launch
 * goes straight to the game.
 */
package com.obnenor.merge.tutorial

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.game.GameFragment
import com.obnenor.merge.game.R
import com.obnenor.merge.prefs.GamePrefs
import com.rd.PageIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TutorialTest : AppScreenTest() {

    @Test
    fun sixPagesThenTheGameWhichTheNextStartOpensDirectly() {
        launch(tutorialDone = false)
        val tutorial = shown<TutorialFragment>()!!
        val pager = tutorial.view<ViewPager>(R.id.viewPager)
        assertEquals(6, pager.adapter!!.count)
        assertEquals(6, tutorial.view<PageIndicatorView>(R.id.pageIndicator).count)
        assertEquals(app.getString(R.string.rule_1_title), pager.getChildAt(0).findViewById<TextView>(R.id.tv_title).text)
        // each rule page shows its own second message
        assertEquals(app.getString(R.string.rule_2_message_2), pager.getChildAt(1).findViewById<TextView>(R.id.tv_message2).text)

        // Five taps move from page 0 to page 5, and the button reads next before each of them.
        repeat(5) {
            assertEquals(app.getString(R.string.tutorial_buttons_next), tutorial.view<TextView>(R.id.btnNextAction).text)
            tutorial.click(R.id.btnNextAction)
        }
        assertEquals(5, pager.currentItem)
        assertEquals(5, tutorial.view<PageIndicatorView>(R.id.pageIndicator).selection)
        assertEquals(app.getString(R.string.tutorial_buttons_finish), tutorial.view<TextView>(R.id.btnNextAction).text)
        assertNull(shown<GameFragment>())

        tutorial.click(R.id.btnNextAction)
        assertNotNull(shown<GameFragment>())
        assertTrue(GamePrefs(app).tutorialFinished.get())

        // The activity is finished and launched again, and this time the game must open with no
        // tutorial, going by the finished flag stored above.
        activity.finish()
        idle()
        launch(tutorialDone = null)
        assertNotNull(shown<GameFragment>())
        assertNull(shown<TutorialFragment>())
    }
}
