/*
 * Helpers shared by the shell tests. start() builds MainActivity through setup() and then drains
 * the loopers. koin() resolves from the Koin context that the current App started. topFragment,
 * grant and firebaseEvents read back what the app did.
 */
package com.obnenor.merge

import android.os.Looper
import androidx.fragment.app.Fragment
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.common.MainActivity
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** App (from the manifest, as TestApp) started by Robolectric; TestApp stops Koin and resets after each test. */
abstract class ShellTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reified, so the type at the call site picks the Koin binding.
     */
    inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    /**
     * Work on one looper can post to another, so each of three rounds drains every background
     * looper first and the main looper last.
     */
    fun idle() = repeat(3) {
        ShadowLooper.getAllLoopers().forEach { if (it != Looper.getMainLooper()) shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper's clock forward in 100 ms steps, so timers and animations advance as on a device. */
    fun run(ms: Long = 1000) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /**
     * The last added fragment in the manager's list counts as the one on top.
     */
    fun topFragment(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.fragments.lastOrNull { it.isAdded }

    fun grant() {
        koin<ConsentManager>().grant()
        idle()
    }

    /**
     * Messages ShadowLog captured under the FirebaseAnalytics tag serve as the record of events
     * sent.
     */
    fun firebaseEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
}
