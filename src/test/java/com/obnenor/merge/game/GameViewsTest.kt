/*
 * Tests the game screen's views and animators on a FrameLayout that is the content of a
 * Robolectric activity. place adds each view with a fixed size and margins. Before each test the
 * Rx computation and main thread schedulers are pointed at the main looper. Timed animations then
 * run when run() or a looper task drives the clock, and After puts the schedulers back. Tests
 * check callbacks, child views left on the screen and view sizes or offsets.
 */
package com.obnenor.merge.game

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import com.obnenor.merge.ShellTestBase
import com.obnenor.merge.game.boosters.BoosterRefillData
import com.obnenor.merge.game.boosters.GoalFlyAnimator
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.game.flight.FlyingCardAnimator
import com.obnenor.merge.game.level.LevelTable
import com.obnenor.merge.game.progress.view.LevelsCarouselAdapter
import com.obnenor.merge.game.progress.view.LevelsCarouselView
import com.obnenor.merge.game.view.EyeFlareView
import com.obnenor.merge.store.model.BoosterType
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/**
 * The game screen's own views and animators, each put on a plain activity's screen as the game screen holds
 * them. Rx computation runs on the main looper, so Robolectric's clock drives every delay.
 */
@RunWith(RobolectricTestRunner::class)
class GameViewsTest : ShellTestBase() {

    /**
     * A new one each test, made in openScreen.
     */
    private lateinit var screen: FrameLayout

    @Before
    fun openScreen() {
        // Timers on computation would otherwise run on real background threads, outside
        // Robolectric's clock.
        RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { AndroidSchedulers.from(Looper.getMainLooper()) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        screen = FrameLayout(activity).also(activity::setContentView)
    }

    @After
    fun resetSchedulers() {
        // Reset so the scheduler overrides do not leak into other test classes.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /**
     * Margins give the view its screen position; the view is returned so calls can chain.
     */
    private fun <T : View> place(view: T, width: Int, height: Int, left: Int = 0, top: Int = 0) = view.also {
        screen.addView(it, FrameLayout.LayoutParams(width, height).apply { leftMargin = left; topMargin = top })
    }

    @Test
    fun `a rainbow flight asked for twice at once flies once, then its overlay goes`() {
        // The destination sits at (200, 300); the 80x40 source sits at the origin.
        val dest = place(View(screen.context), 60, 60, 200, 300)
        val flights = FlyingCardAnimator(screen.context).withContainer(screen)
            .withSource(place(View(screen.context), 80, 40)).withDest(dest)
        val done = mutableListOf<String>()
        // Both flights start before any frame runs. Only the second's completion may fire.
        flights.showFlight({}, { done += "first" })
        flights.showFlight({}, { done += "second" })
        run()
        assertEquals(listOf("second"), done)
        // Only the destination is left: the overlay and the source are gone.
        assertEquals(listOf(dest), screen.children.toList())
    }

    @Test
    fun `the level carousel enlarges the item at its own centre when it sits off the screen's left edge`() {
        // The 80 px left margin moves the carousel's centre off the screen's centre, so the test
        // tells which centre the carousel scales around.
        val carousel = place(LevelsCarouselView(screen.context, Robolectric.buildAttributeSet().build()), 240, 140, 80)
        val levels = LevelsCarouselAdapter(screen.context)
        carousel.initialize(levels)
        levels.setItems(LevelTable.buildProgressBars(0))
        run()
        val items = carousel.children.toList()
        // Midpoints are in carousel coordinates, so this is the item nearest the carousel's own
        // centre.
        val centred = items.minByOrNull { abs((it.left + it.right) / 2 - carousel.width / 2) }
        // That same item must have the widest level image.
        assertSame(centred, items.maxByOrNull { it.findViewById<View>(R.id.levelImageView).layoutParams.width })
    }

    @Test
    fun `a flaring eye stops shaking when it leaves the screen and shakes again when it comes back`() {
        val eye = place(EyeFlareView(screen.context), 100, 100)
        run()
        // run() first lets the eye attach and settle before the flare starts.
        eye.setType(EyeFlareView.FlareType.FLARE)
        // frames move Robolectric's clock, so an idle would play the shake out: one task at a time
        val looper = shadowOf(Looper.getMainLooper())
        // Notes the first child's translationX, then runs up to tasks main looper tasks one at a
        // time. any stops at the first task that moves it.
        val shakes = { tasks: Int ->
            val x = eye.getChildAt(0).translationX
            (1..tasks).any { looper.runOneTask(); eye.getChildAt(0).translationX != x }
        }
        assertTrue(shakes(100))
        screen.removeView(eye)
        // While detached, ten tasks must bring no movement.
        assertFalse(shakes(10))
        screen.addView(eye)
        assertTrue(shakes(100))
    }

    @Test
    fun `a refill of two boosters, or of one with no button, ends its dim overlay once`() {
        val undo = place(View(screen.context), 50, 50, 20, 400)
        val goals = GoalFlyAnimator(screen.context).withContainer(screen)
        // Every type but SWAP gets the same undo view; SWAP gets none, the case with no button.
        val buttons = object : GoalFlyAnimator.BonusRefillListener {
            override fun getView(type: BoosterType) = undo.takeIf { type != BoosterType.SWAP }
        }
        var completed = 0
        // Round one refills UNDO and DELETE, both aimed at one button; round two refills SWAP with
        // no button. Each round must raise completed by exactly one, and after each only the undo
        // button may stay on screen.
        listOf(listOf(BoosterType.UNDO, BoosterType.DELETE), listOf(BoosterType.SWAP)).forEachIndexed { i, types ->
            goals.withRefillSet(RefillSet().apply { types.forEach { add(BoosterRefillData(it, 1)) } })
                .start(buttons, {}, {}, { completed++ })
            // the particles' timer hops through the io threads: wait for them in real time too
            repeat(60) { run(100); Thread.sleep(20) }
            assertEquals(i + 1, completed)
            assertEquals(listOf(undo), screen.children.toList())
        }
    }
}
