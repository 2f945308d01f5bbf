/*
 * Plays the game through its views and DI objects. openGame grants consent, marks the tutorial
 * done and builds MainActivity. Tests then rewrite columns directly through DecksManager, tap
 * DecksHolder columns or booster buttons, and read results from GameController, CardStack,
 * BoosterPrefs and the top fragment. Time moves in one of two ways: run() steps the main looper
 * clock in 100 ms slices, while stepUntil runs single tasks when a timed offer must not run out.
 * The getters resolve from Koin on every access, so after the restart test rebuilds the app they
 * see its new objects.
 */
package com.obnenor.merge.game

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.applovin.mediation.ads.MaxAdView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.App
import com.obnenor.merge.ShellTestBase
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.common.MainActivity
import com.obnenor.merge.connectivity.NoInternetDialog
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.game.booster.BoosterType
import com.obnenor.merge.game.actions.position.DimmedOverlay
import com.obnenor.merge.game.actions.position.Popover
import com.obnenor.merge.game.boosters.BoosterRefillData
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardStack
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.decks.StartCondition
import com.obnenor.merge.game.finish.GameFinishFragment
import com.obnenor.merge.game.increase.IncreaseDialog
import com.obnenor.merge.game.lto.LtoSpotsPanelView
import com.obnenor.merge.game.progress.popup.NewLevelPopupFragment
import com.obnenor.merge.game.trick.DirtyTrick
import com.obnenor.merge.game.view.BoosterButton
import com.obnenor.merge.game.view.DecksHolder
import com.obnenor.merge.game.wheel.FreeWheelSpinsDialog
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.game.wheel.prefs.WheelPrefs
import com.obnenor.merge.game.wheel.model.UnlimitedState
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.pause.dialog.GamePauseDialog
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.realm.SnapshotStore
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The game as a player meets it: App and MainActivity from the manifest, GameFragment, GamePresenter and
 * GameController as DI joins them. Rx background schedulers run on the main looper, so Robolectric's clock
 * drives every delay and debounce.
 */
@RunWith(RobolectricTestRunner::class)
class GameJobsTest : ShellTestBase() {

    /**
     * Set in openGame and replaced by the restart test, so the activity getter always reads the
     * current activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Resolved from the activity scope on each access, never cached.
     */
    private val game get() = KoinContextHandler.get().activityScope().get<GameController>()
    /**
     * first{} throws NoSuchElementException when no GameFragment is listed, failing the test at
     * once.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.first { it is GameFragment } as GameFragment
    private val board get() = fragment.requireView().findViewById<DecksHolder>(R.id.decksContainer)
    private val decks get() = koin<DecksManager>().decks
    private val stack get() = koin<CardStack>()
    private val credits get() = koin<BoosterPrefs>()

    @Before
    fun mainLooperSchedulers() {
        // Both hooks are installed before openGame builds the activity, so every subscription made
        // at start already uses them.
        RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { AndroidSchedulers.from(Looper.getMainLooper()) }
        // RxJava 1 (RxBinding's throttled clicks) would probe android.os.Build through the system class loader,
        // which holds the uninstrumented android-all: its default schedulers are replaced before first use
        rx.plugins.RxJavaPlugins.getInstance().reset()
        // Each RxJava 1 scheduler hands back the immediate scheduler, which runs work on the
        // calling thread.
        rx.plugins.RxJavaPlugins.getInstance().registerSchedulersHook(object : rx.plugins.RxJavaSchedulersHook() {
            override fun getComputationScheduler() = rx.schedulers.Schedulers.immediate()
            override fun getIOScheduler() = rx.schedulers.Schedulers.immediate()
            override fun getNewThreadScheduler() = rx.schedulers.Schedulers.immediate()
        })
    }

    @After
    fun resetSchedulers() {
        // Only the RxJava 2 hooks are reset here; the RxJava 1 hook is reset and registered again
        // at the next @Before.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Runs the main looper one task at a time, waiting for other threads' posts, until [done]: frames move the
     *  clock, so an idle could run out a timed offer before the test acts on it. */
    private fun stepUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // Each pass checks done first, then either runs one queued task or, with nothing queued,
        // sleeps 1 ms so other threads can post. It stops after 5000 passes even if done never
        // holds.
        repeat(5000) { if (!done()) if (looper.nextScheduledTaskTime.isZero) Thread.sleep(1) else looper.runOneTask() }
    }

    private fun openGame() {
        ConsentManager(app).grant()
        GamePrefs(app).tutorialFinished.set(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run()
        // The call only forces the activity-scoped GameController to be resolved while the game
        // screen is up.
        game.hashCode()
    }

    /**
     * !! fails at once for a column index the manager does not hold.
     */
    private fun values(deck: Int) = decks[deck]!!.cards.map { it.value }

    private fun setColumn(deck: Int, vararg values: Int) {
        // Changes the model directly, without moves or animation; the board views are not rebuilt
        // here.
        decks[deck]!!.clear()
        values.forEach { decks[deck]!!.appendCard(Card(it)) }
    }

    private fun tapColumn(deck: Int) {
        // 4 s of clock after the click lets the placement, any merges and their animations finish.
        board.getDeck(deck)!!.performClick()
        run(4000)
    }

    private fun clickBooster(id: Int) {
        fragment.requireView().findViewById<BoosterButton>(id).performClick()
        run()
    }

    @Test
    fun `G1 a new game deals four columns, shows the stack and score 0`() {
        openGame()
        assertEquals(4, decks.size)
        assertEquals(4, decks.values.sumOf { it.cards.size })
        assertEquals(0, game.score)
        // One card view per dealt card: the board matches the model.
        assertEquals(4, (0 until 4).sumOf { board.getDeck(it)!!.childCount })
        assertNotNull(game.stackEvents.value!!.currentCard)
        assertEquals(1, koin<SnapshotStore>().getCountSubject().value)
    }

    @Test
    fun `G1 the start tutorial due as the game screen goes does nothing`() {
        openGame()
        val game = fragment
        // The tutorial is requested, then the fragment is removed with commitNow before its
        // delayed work runs, so that work comes due on a fragment with no view.
        game.showStartTutorial {}
        activity.supportFragmentManager.beginTransaction().remove(game).commitNow()
        run()
        assertEquals(null, game.view)
    }

    @Test
    fun `G1 the store and promo icons' replays due after the game screen goes do nothing`() {
        openGame()
        val game = fragment
        game.updatePromoIconState(true)
        // the icons' runs end (Lottie loads them on its own threads), their replays wait 30 s and 18 s
        repeat(30) { run(100); Thread.sleep(20) }
        // Lottie's loading threads run in real time: thirty rounds of 100 ms clock plus 20 ms
        // sleep give them time before removal.
        activity.supportFragmentManager.beginTransaction().remove(game).commitNow()
        // 31 s of clock covers both replay delays, 30 s and 18 s, after the fragment is gone.
        run(31000)
        assertEquals(null, game.view)
    }

    @Test
    fun `G2 a tap on a column places the current card and the stack advances`() {
        openGame()
        setColumn(0, 9)
        // Both cards are read before the tap, since the stack advances on it.
        val current = stack.currentCard
        val next = stack.nextCard
        tapColumn(0)
        assertEquals(listOf(9, current.value), values(0))
        assertEquals(next.id, stack.currentCard.id)
        assertTrue(koin<GamePrefs>().hasUserInteracted.get())
        assertEquals(2, board.getDeck(0)!!.childCount)
    }

    @Test
    fun `G2 a card added without animation shows at once`() {
        openGame()
        val card = Card(5, id = 9000)
        fragment.addCard(0, decks[0]!!.cards.size, card, false)
        assertNotNull(board.findCardView(card))
    }

    @Test
    fun `G2 merges cascade, obstacles count down, the score rises`() {
        openGame()
        val current = stack.currentCard.value
        // With current 3 the column is 4, 3: placing 3 merges 3+3 into 4, which merges with the 4
        // below into 5. The expected score is 3*2 + 4*2*2 = 22.
        setColumn(0, current + 1, current)
        decks[1]!!.clear()
        // Column 1 holds only this TYPE_FINISHED card; after the move its countdown reads 2.
        decks[1]!!.addCard(Card(3, Card.TYPE_FINISHED))
        tapColumn(0)
        // current+current -> current+1, which merges with the current+1 below
        assertEquals(listOf(current + 2), values(0))
        assertEquals(current * 2 + (current + 1) * 2 * 2, game.score)
        assertEquals(2, decks[1]!!.cards.single().countdown)
    }

    @Test
    fun `G3 two tens make a rainbow - free spins, a rainbow card queued, undo history wiped`() {
        openGame()
        val spins = koin<WheelManager>().freeSpinsCount
        // The move goes to column 1, yet column 0's pair of tens is what gets cleared.
        setColumn(0, 10, 10)
        tapColumn(1)
        assertTrue(decks[0]!!.cards.isEmpty())
        assertEquals(spins + 1, koin<WheelManager>().freeSpinsCount)
        // nextCard, not currentCard: the rainbow is queued behind the card already shown.
        assertEquals(Card.TYPE_MAX, stack.nextCard.type)
        // The snapshot count falls back to 1, the same as for a freshly dealt game.
        assertEquals(1, koin<SnapshotStore>().getCountSubject().value)
    }

    @Test
    fun `G4 each score step queues a bonus card, the dirty trick forces an unreachable card`() {
        openGame()
        // 500 points make one score step here, so the next card becomes TYPE_MAX.
        game.addScore(500)
        assertEquals(Card.TYPE_MAX, stack.nextCard.type)

        (0 until 4).forEach { setColumn(it, 1) }
        // Every column now holds one card of value 1.
        val forced = mutableListOf<Card?>()
        // Same arguments four times: the first three calls report null, and the fourth forces a
        // card with a value from 2 to 5.
        repeat(4) { koin<DirtyTrick>().applyDirtyTrick(3, 3) { forced += it } }
        assertEquals(listOf(null, null, null), forced.take(3))
        assertTrue(forced[3]!!.value in 2..5)
    }

    @Test
    fun `G5 crossing a level opens the new-level popup with its wheel`() {
        openGame()
        // 1000 points first, so the placed card crosses a level and the popup becomes the top
        // fragment.
        game.addScore(1000)
        setColumn(0, 9)
        tapColumn(0)
        val popup = topFragment(activity) as NewLevelPopupFragment
        popup.requireView().findViewById<View>(R.id.continueButton).performClick()
        run()
        assertEquals(View.VISIBLE, popup.requireView().findViewById<View>(R.id.wheelFortuneView).visibility)
    }

    @Test
    fun `G6 a full column ends the game - finish screen, restart deals a new game`() {
        openGame()
        // Index parity gives 7, 8, 7, 8, 7, 8, 7, 8, 7: neighbours never match, so column 0 starts
        // with nine separate cards.
        setColumn(0, *IntArray(9) { if (it % 2 == 0) 7 else 8 })
        tapColumn(0)
        // An extra second of clock for the finish screen to come up.
        run(1000)
        assertEquals(StartCondition.Condition.FINISHED, game.gameStates.value)
        val finish = topFragment(activity) as GameFinishFragment
        finish.requireView().findViewById<View>(R.id.F).performClick()
        run()
        assertEquals(StartCondition.Condition.ACTIVE, game.gameStates.value)
        assertEquals(4, decks.values.sumOf { it.cards.size })
        assertEquals(0, game.score)
    }

    @Test
    fun `G6 restart while the revive countdown runs deals a new game`() {
        openGame()
        setColumn(0, *IntArray(9) { if (it % 2 == 0) 7 else 8 })
        // Clicked without run(), so stepUntil moves the clock only as far as the finish screen
        // needs.
        board.getDeck(0)!!.performClick()
        stepUntil { topFragment(activity) is GameFinishFragment }
        (topFragment(activity) as GameFinishFragment).requireView().findViewById<View>(R.id.F).performClick()
        // 7 s of clock runs well past the 5 s revive offer.
        run(7000)
        assertEquals(StartCondition.Condition.ACTIVE, game.gameStates.value)
        assertTrue(topFragment(activity) is GameFragment)
    }

    @Test
    fun `G6 revive by a rewarded video from the finish screen clears the low cards and the game goes on`() {
        openGame()
        setColumn(0, *IntArray(9) { if (it % 2 == 0) 7 else 8 })
        // Column 1 holds 9 and 3; after the revive only the 9 remains.
        setColumn(1, 9, 3)
        board.getDeck(0)!!.performClick()
        // the revive offer lasts 5 s from the finish screen's start, as long as its animation, whose frames move the
        // clock: one task at a time, so that the tap comes before the frames run the offer out
        stepUntil { topFragment(activity) is GameFinishFragment }
        (topFragment(activity) as GameFinishFragment).requireView().findViewById<View>(R.id.I).performClick()
        run(7000)
        assertEquals(listOf(9), values(1))
        assertEquals(StartCondition.Condition.ACTIVE, game.gameStates.value)
        assertTrue(topFragment(activity) is GameFragment)
    }

    @Test
    fun `G7 the game survives a restart of the app, undo goes back and refunds its booster`() {
        openGame()
        setColumn(2, 9)
        tapColumn(2)
        val saved = (0 until 4).map { values(it) }
        val score = game.score

        controller.pause().stop().destroy()
        // Stopping Koin and running App.onCreate again on the same Application plays a process
        // restart: the new activity must read the board back from storage.
        stopKoin()
        (app as App).onCreate()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run()
        assertEquals(saved, (0 until 4).map { values(it) })
        assertEquals(score, game.score)

        val deleteCredit = credits.deleteCredit().get()
        // With delete active, selecting column 2 spends one credit; undo must then restore the
        // columns and refund that credit.
        koin<BoosterManager>().setBoosterActive(BoosterType.DELETE, true)
        game.selectDeck(2)
        assertEquals(deleteCredit - 1, credits.deleteCredit().get())
        game.undo()
        assertEquals(saved, (0 until 4).map { values(it) })
        assertEquals(deleteCredit, credits.deleteCredit().get())
    }

    @Test
    fun `G8 delete - first use shows its tutorial, the tapped column loses its top card`() {
        openGame()
        setColumn(3, 5, 6)
        // The first use of delete shows its tutorial before any column is tapped.
        clickBooster(R.id.btnBoosterDelete)
        assertTrue(fragment.isTutorialOnScreen())
        val credit = credits.deleteCredit().get()
        tapColumn(3)
        assertEquals(listOf(5), values(3))
        assertEquals(credit - 1, credits.deleteCredit().get())
        // The consumed flag is set once the first delete credit is spent.
        assertTrue(credits.boosterConsumed(BoosterType.DELETE).get())
    }

    @Test
    fun `G8 delete - its tutorial over the start tutorial shows its popover and follows its targets`() {
        openGame()
        val bg = fragment.requireView().findViewById<ConstraintLayout>(R.id.gameBg)
        // single() fails if the background holds no overlay or several, so each call proves
        // exactly one is present.
        val overlay = { (0 until bg.childCount).map { bg.getChildAt(it) }.filterIsInstance<DimmedOverlay>().single() }
        val start = overlay()
        clickBooster(R.id.btnBoosterDelete)
        run()
        val delete = overlay()
        // Reference inequality: the delete tutorial's overlay replaced the start tutorial's.
        assertTrue(delete != start)
        assertTrue((0 until delete.childCount).any { delete.getChildAt(it) is Popover })
        // a target that moves redraws the cutouts
        shadowOf(delete).clearWasInvalidated()
        val button = fragment.requireView().findViewById<View>(R.id.btnBoosterDelete)
        // Moves the button 10 px down directly, with no layout pass from its parent.
        button.layout(button.left, button.top + 10, button.right, button.bottom + 10)
        run()
        assertTrue(shadowOf(delete).wasInvalidated())
    }

    @Test
    fun `G8 swap - two selected cards change places`() {
        openGame()
        setColumn(0, 2, 9)
        setColumn(1, 3, 8)
        // Rebuilds the column views from the rewritten model, so child 1 of each column is the
        // second card: 9 and 8.
        board.relayoutCards()
        clickBooster(R.id.btnBoosterSwap)
        // Read after the booster button is pressed, so the drop is charged to the swap itself.
        val credit = credits.swapCredit().get()
        board.getDeck(0)!!.getChildAt(1).performClick()
        board.getDeck(1)!!.getChildAt(1).performClick()
        run(2000)
        // The two second cards trade places: 9 and 8 swap.
        assertEquals(listOf(2, 8), values(0))
        assertEquals(listOf(3, 9), values(1))
        assertEquals(credit - 1, credits.swapCredit().get())
    }

    @Test
    fun `G8 undo - the tutorial's button takes the move back, the last credit calls its campaign`() {
        openGame()
        val before = (0 until 4).map { values(it) }
        tapColumn(0)
        clickBooster(R.id.btnBoosterUndo)
        // The tutorial's button is searched from the decor view, not from the fragment's view.
        activity.window.decorView.findViewById<Button>(R.id.btnAction).performClick()
        run(2000)
        assertEquals(before, (0 until 4).map { values(it) })

        // Subscribed before the spend, so the event is caught when it is sent.
        val over = koin<BoosterManager>().observeBoosterCampaigns().test()
        // One credit left, so the use below spends the last.
        credits.undoCredit().set(1)
        koin<BoosterManager>().useBooster(BoosterType.UNDO)
        over.assertValue(CampaignEvent.UNDO_BOOSTER_OVER)
    }

    @Test
    fun `G8 a delete cancelled after its cloud removed the card removes it once`() {
        openGame()
        // The top card of the first column that has any cards.
        val card = decks.values.first { it.cards.isNotEmpty() }.cards.last()
        var cardChanges = 0
        fragment.showCloudAndRemoveCard(card, object : GameView.GameViewCallback {
            override fun onCloudStarted() {}
            override fun onCardChanged() { cardChanges++ }
        })
        // the cloud loads on Lottie's threads: one frame at a time until 80 % of it has run, then the screen pauses
        stepUntil { cardChanges > 0 }
        assertEquals(1, cardChanges)
        // The pause comes after the card was already removed; the count staying at 1 shows the
        // cancel does not remove it again.
        controller.pause()
        run()
        assertEquals(1, cardChanges)
    }

    @Test
    fun `G9 a granted refill flies to its booster`() {
        openGame()
        val overlays = mutableListOf<String>()
        fragment.requireView().findViewById<ConstraintLayout>(R.id.gameBg).setOnHierarchyChangeListener(
            object : ViewGroup.OnHierarchyChangeListener {
                // Every child added to the game background counts, the refill's particle view
                // among them.
                override fun onChildViewAdded(parent: View, child: View) { overlays += "added" }
                override fun onChildViewRemoved(parent: View, child: View) {
                    // the first-move tutorial's overlay may go meanwhile
                    if (child !is DimmedOverlay) overlays += "removed"
                }
            })
        // This UNDO is the store model's BoosterType, a different type from the game's BoosterType
        // imported above.
        koin<RefillQueue>().addRefill(BoosterRefillData(com.obnenor.merge.store.model.BoosterType.UNDO, 2))
        koin<RefillQueue>().emitRefills()
        // the particles' timer hops through the io threads: wait for them in real time too
        repeat(50) { if (overlays.size < 2) { run(100); Thread.sleep(20) } }
        // The loop stops as soon as two entries are seen, or after 50 rounds of 100 ms clock plus
        // 20 ms sleep.
        assertEquals(listOf("added", "removed"), overlays)
    }

    @Test
    fun `G10 G11 no spins left - a video adds spins, a prize's increase dialog doubles it for a video`() {
        openGame()
        // No free spins left, so the wheel dialog offers the video.
        koin<WheelPrefs>().freeSpinsCount.set(0)
        fragment.requireView().findViewById<View>(R.id.btnWheel).performClick()
        run()
        val wheel = activity.supportFragmentManager.fragments.first { it is FreeWheelSpinsDialog }
        wheel.requireView().findViewById<View>(R.id.adSpinButton).performClick()
        // 7 s of clock for the rewarded video to run and report back.
        run(7000)
        assertTrue(koin<WheelManager>().freeSpinsCount > 0)

        val undo = credits.undoCredit().get()
        fragment.showIncreaseWheelResultDialog(WheelPrize.UNDO)
        run()
        // The increase dialog is a child of the game fragment, not of the activity.
        val increase = fragment.childFragmentManager.fragments.first { it is IncreaseDialog }
        increase.requireView().findViewById<View>(R.id.btn_main).performClick()
        run(7000)
        assertEquals(undo + 1, credits.undoCredit().get())
    }

    @Test
    fun `G10 a premium player's wheel waits out its cooldown under a plain title`() {
        openGame()
        fragment.requireView().findViewById<View>(R.id.btnWheel).performClick()
        run()
        val wheel = activity.supportFragmentManager.fragments.first { it is FreeWheelSpinsDialog } as FreeWheelSpinsDialog
        // the state WheelManager gives a premium player who spent the last spin a minute ago
        wheel.updateWheelViewState(UnlimitedState(System.currentTimeMillis() - 60_000, 30))
        val title = wheel.requireView().findViewById<TextView>(R.id.titleTextView).text.toString()
        assertEquals(app.getString(R.string.wheel_of_fortune_wait), title)
        // No % left in the title shows no format placeholder went unfilled.
        assertFalse(title.contains("%"))
        // the spin button shows the countdown under it
        run()
        val countdown = wheel.requireView().findViewById<View>(R.id.spinButton).findViewById<TextView>(R.id.K)
        assertTrue(countdown.isShown && countdown.text.contains(":"))
    }

    @Test
    fun `G10 wheel prizes are applied to the game`() {
        openGame()
        val undo = credits.undoCredit().get()
        val swap = credits.swapCredit().get()
        game.applyWheelPrize(WheelPrize.UNDO)
        game.applyWheelPrize(WheelPrize.SWAP_X2)
        // From a score of 0, PLUS_500 gives 500, SWAP_X2 adds two swap credits and RAINBOW queues
        // TYPE_MAX as the next card.
        game.applyWheelPrize(WheelPrize.PLUS_500)
        game.applyWheelPrize(WheelPrize.RAINBOW)
        assertEquals(undo + 1, credits.undoCredit().get())
        assertEquals(swap + 2, credits.swapCredit().get())
        assertEquals(500, game.score)
        assertEquals(Card.TYPE_MAX, stack.nextCard.type)
    }

    @Test
    fun `A2 the game screen shows the banner while ads are allowed`() {
        openGame()
        val banner = fragment.requireView().findViewById<ViewGroup>(R.id.bannerContainer)
        assertEquals(View.VISIBLE, banner.visibility)
        // A height above 0 shows the ad view was laid out, not only added.
        assertTrue(banner.getChildAt(0) is MaxAdView && banner.getChildAt(0).height > 0)
    }

    @Test
    fun `G12 an offer badge tap offline asks to retry`() {
        openGame()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the shadow report that the device is offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        fragment.requireView().findViewById<LtoSpotsPanelView>(R.id.lto_panel).onLimitedOfferClick(CampaignEvent.SPOT_RIGHT_TOP)
        run()
        assertTrue(fragment.childFragmentManager.fragments.any { it is NoInternetDialog })
    }

    @Test
    fun `G13 the field almost full campaign is asked for at 40 percent of the cards`() {
        openGame()
        // test() records every size the subject sends from here on.
        val sizes = game.sizeSubject.test()
        // at most 32 cards (remote config default): asked for from 12 cards (32 * 40 / 100) on, a move
        // that leaves 11 cards asks for nothing
        listOf(7, 8).forEach { n ->
            val other = stack.currentCard.value + 1
            // Values alternate other and other+1 so no two neighbours merge; other is one above
            // the current card, so the tap on column 1 adds a card without a merge.
            setColumn(0, *IntArray(n) { other + it % 2 })
            (1 until 4).forEach { setColumn(it, other) }
            // n=7 gives 7+3=10 cards, and the tap makes 11, so nothing is sent; n=8 gives 11, and
            // the tap makes 12, the only size sent.
            tapColumn(1)
        }
        assertEquals(listOf(12), sizes.values())
    }

    @Test
    fun `G14 the pause button or leaving the app opens the pause dialog`() {
        openGame()
        // Looked up by tag on each call, so it returns null once the dialog is gone.
        val pause = { fragment.childFragmentManager.findFragmentByTag("GamePauseDialog") as GamePauseDialog? }
        // a game opened at start comes with the pause dialog when no new-level popup is due
        pause()!!.dismiss()
        run()
        fragment.requireView().findViewById<View>(R.id.pause).performClick()
        run()
        pause()!!.dismiss()
        run()
        assertEquals(null, pause())
        // Going to the background and back must bring the pause dialog up again.
        controller.pause().stop()
        run()
        controller.start().resume()
        run()
        assertNotNull(pause())
    }
}
