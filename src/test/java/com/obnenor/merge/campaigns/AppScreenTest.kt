/*
 * Base for screen tests. It launches MainActivity with chosen consent and tutorial flags, steps
 * the paused main looper by hand, and finds screens through DI and the fragment tree. idle() runs
 * tasks one by one up to a time bound instead of draining the looper, because endless animations
 * would keep it from ever going idle. Before each test, Rx main-thread work is routed to plain
 * looper messages. After each test the Rx hooks, BillingClient and Koin are reset, so the next
 * test gets a fresh app graph.
 */
package com.obnenor.merge.campaigns

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.github.terrakok.cicerone.Screen
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.common.MainActivity
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Starts the app as its users do (App from the manifest, MainActivity) and reaches its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppScreenTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var activity: MainActivity
    protected lateinit var controller: ActivityController<MainActivity>
    protected val koin get() = KoinContextHandler.get()

    /** A returning player by default: consent given, tutorial done (null: leave the stored flag). */
    protected fun launch(consent: Boolean = true, tutorialDone: Boolean? = true, intent: Intent? = null): MainActivity {
        // The flags are written through new instances on the app context before the activity is
        // built, so the first screen is chosen from them.
        if (consent) ConsentManager(app).grant()
        tutorialDone?.let { GamePrefs(app).tutorialFinished.set(it) }
        // setup() takes the activity through create, start and resume before the first idle.
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        activity = controller.get()
        idle()
        return activity
    }

    /**
     * Runs the main looper's tasks due within the given time, one by one: the store's item animations
     * play in an endless round, so the looper is never idle while it shows.
     */
    protected fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // Always at least 50 ms ahead, so a plain idle() still runs tasks due just after the call.
        val end = SystemClock.uptimeMillis() + maxOf(millis, 50)
        // Caps one call at 20,000 tasks, so a looper that keeps posting cannot hold the test
        // forever.
        repeat(20_000) {
            // A zero time means no task is queued.
            val next = looper.nextScheduledTaskTime.toMillis()
            // For example, called at uptime 1000 with millis 0, end is 1050: a task due at 1030
            // runs, while one due at 1100 ends the loop and the clock moves to 1050.
            if (next == 0L || next > end) {
                // The clock always ends at end, so each call moves time by a known amount; maxOf
                // guards against a negative step.
                ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, end - SystemClock.uptimeMillis())))
                return
            }
            looper.runOneTask()
        }
    }

    protected inline fun <reified T : Any> get(): T = koin.get()
    protected inline fun <reified T : Any> scoped(): T = koin.activityScope().get()

    protected fun open(screen: Screen, stacked: Boolean = false) {
        get<AppRouter>().openScreen(screen, stacked)
        idle()
    }

    /**
     * A depth-first list of added fragments, each followed by its children, so shown<T>() picks
     * the last, deepest match.
     */
    protected fun fragments(fm: FragmentManager = activity.supportFragmentManager): List<Fragment> =
        fm.fragments.filter { it.isAdded }.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    protected inline fun <reified T : Fragment> shown(): T? = fragments().filterIsInstance<T>().lastOrNull()

    /**
     * A DialogFragment's views sit in its dialog window; when there is no dialog or the id is not
     * found there, the fragment's own view is searched.
     */
    protected fun <V : View> Fragment.view(id: Int): V =
        ((this as? DialogFragment)?.dialog?.findViewById<V>(id) ?: requireView().findViewById(id))

    protected fun Fragment.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** A product the billing stand-in knows, with its price. */
    protected fun sku(id: String, type: String = BillingClient.SkuType.INAPP, price: String = "$1.99", micros: Long = 1_990_000) =
        SkuDetails("""{"productId":"$id","type":"$type","price":"$price","price_amount_micros":$micros,"price_currency_code":"USD"}""")
            .also { BillingClient.addSkuDetails(it) }

    /** A purchase as Play would report it; an unsigned one passes the app's check only for Play's static test ids. */
    protected fun purchase(id: String, token: String = "token-$id") =
        Purchase("""{"productId":"$id","purchaseToken":"$token","orderId":"GPA.$token","purchaseState":0}""", "")

    /** Main-thread Rx work goes through plain messages, which the paused test looper runs. */
    @Before
    fun plainMainThreadMessages() = RxAndroidPlugins.setMainThreadSchedulerHandler { AndroidSchedulers.from(Looper.getMainLooper()) }

    @After
    fun stopApp() {
        RxAndroidPlugins.reset()
        BillingClient.reset()
        stopKoin()
    }
}
