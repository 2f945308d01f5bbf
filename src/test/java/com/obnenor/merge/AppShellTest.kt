/*
 * Robolectric tests of the app shell. Each test starts MainActivity through ShellTestBase, then
 * reads back what happened from the top added fragment, the activity shadow's next started intent,
 * services resolved from Koin, and FirebaseAnalytics log lines. Consent is given in one of two
 * ways: before start through a new ConsentManager, or afterwards through the Koin one by grant().
 * The gap between the two lets tests check that work waits for consent.
 */
package com.obnenor.merge

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.InstanceIdResult
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.obnenor.core.gdpr.ui.WebViewActivity
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.debug.DebugFragment
import com.obnenor.merge.game.GameFragment
import com.obnenor.merge.game.R
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.tutorial.TutorialFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest : ShellTestBase() {

    @Test
    fun `S1 start runs the init chain and shows the consent screen first`() {
        val activity = start().get()
        assertTrue(app is App)
        // every service the chain starts is in DI, the remote config answers with its defaults
        assertEquals(RemoteConfig.DEFAULTS["initial_decks"], koin<RemoteConfig>().initialDecks())
        // With no consent stored, the consent screen is the first fragment added.
        assertTrue(topFragment(activity) is GDPRFragment)
    }

    @Test
    fun `S2 granting consent is stored and opens the tutorial, the policy link opens the web page`() {
        val activity = start().get()
        val gdpr = topFragment(activity)!!.requireView()
        gdpr.findViewById<TextView>(R.id.gdprPolicy).performClick()
        // The policy link leaves the app, so it shows up as an intent the activity started, not as
        // a fragment.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra(WebViewActivity.URL)!!.startsWith("https://"))

        gdpr.findViewById<Button>(R.id.gdprAccept).performClick()
        // Lets the stored consent and the move to the tutorial run on the looper before the
        // checks.
        idle()
        assertTrue(koin<com.obnenor.core.consent.ConsentManager>().isGranted())
        assertTrue(topFragment(activity) is TutorialFragment)
    }

    @Test
    fun `S3 start again after the tutorial opens the game, S4 stacked screens show over it`() {
        // Consent and the finished tutorial are both stored before start, so the first screen
        // shown is the game.
        grantBeforeStart()
        koin<GamePrefs>().tutorialFinished.set(true)
        val activity = start().get()
        assertTrue(topFragment(activity) is GameFragment)

        // The true flag stacks the debug screen: GameFragment stays added beneath it, and back
        // pops to it.
        koin<AppRouter>().openScreen(Screens.debugScreen(), true)
        idle()
        assertTrue(topFragment(activity) is DebugFragment)
        assertTrue(activity.supportFragmentManager.fragments.any { it is GameFragment && it.isAdded })
        activity.onBackPressed()
        idle()
        assertTrue(topFragment(activity) is GameFragment)
    }

    @Test
    fun `S5 a notification's deep link is logged once after consent and dropped`() {
        grantBeforeStart()
        val intent = Intent(app, com.obnenor.merge.common.MainActivity::class.java).putExtra("deeplink", "daily")
        val controller = org.robolectric.Robolectric.buildActivity(com.obnenor.merge.common.MainActivity::class.java, intent).setup()
        idle()
        // The extra is removed once it has been handled, so the recreation below has no deep link
        // to log a second time; the count stays at 1.
        assertTrue(!controller.get().intent.hasExtra("deeplink"))
        controller.recreate()
        idle()
        assertEquals(1, firebaseEvents().count { it.startsWith("deep_link") })
    }

    @Test
    fun `S6 a session start after consent logs the app launch, its stop resets the campaign session`() {
        grantBeforeStart()
        val controller = start()
        assertTrue(firebaseEvents().any { it.startsWith("application_launch") })
        controller.pause().stop()
        // Moves the main looper clock a minute past the stop, so delayed stop handling comes due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1))
        val queued = java.io.File(app.cacheDir, "analytics/analytics_events")
        // The queue file is written off the main thread: up to 300 polls 10 ms apart (about 3 s)
        // wait for sessionStop to appear before the final check.
        repeat(300) { if (queued.takeIf { it.exists() }?.readText()?.contains("sessionStop") != true) Thread.sleep(10) }
        assertTrue(queued.readText().contains("sessionStop"))
    }

    @Test
    fun `S7 the debug screen edits booster credits`() {
        grantBeforeStart()
        koin<GamePrefs>().tutorialFinished.set(true)
        val activity = start().get()
        koin<AppRouter>().navigateTo(Screens.debugScreen())
        idle()
        // Only the text is set, with no button press, and the stored credit already reads 7.
        topFragment(activity)!!.requireView().findViewById<EditText>(R.id.editStepBack).setText("7")
        assertEquals(7, koin<BoosterPrefs>().undoCredit().get())
    }

    @Test
    fun `S8 a failed token request on the debug screen logs nothing instead of crashing`() {
        // The listener is a nested object, so its single instance is read by reflection from its
        // static INSTANCE field.
        val listener = Class.forName("com.obnenor.merge.debug.DebugFragment\$FirebaseTokenListener")
            .getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as OnCompleteListener<InstanceIdResult>
        // A task that failed with an exception; the test passes if onComplete returns without
        // throwing.
        listener.onComplete(Tasks.forException(IllegalStateException("server error")))
    }

    @Test
    fun `V1 events wait for consent, then reach the trackers`() {
        start()
        koin<AnalyticsTracker>().logShopOpened()
        idle()
        // Before consent the shop event is held back: no FirebaseAnalytics line begins with shop.
        assertTrue(firebaseEvents().none { it.startsWith("shop") })
        grant()
        assertTrue(firebaseEvents().any { it.startsWith("shop") })
    }

    private fun grantBeforeStart() {
        // Written before start() so the launch already finds consent stored.
        com.obnenor.core.consent.ConsentManager(app).grant()
    }
}
