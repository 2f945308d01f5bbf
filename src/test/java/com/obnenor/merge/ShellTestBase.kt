package com.obnenor.merge

import android.os.Looper
import androidx.fragment.app.Fragment
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.common.MainActivity
import com.android.billingclient.api.BillingClient
import com.obnenor.billing.client.BillingManager
import com.obnenor.core.session.SessionState
import com.obnenor.core.session.SessionTracker
import org.junit.After
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** App (from the manifest) started by Robolectric; Koin is stopped and the per-process starts reset after each test. */
abstract class ShellTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    @After
    fun reset() {
        stopKoin()
        // BillingManager and SessionTracker start once per process: each test starts them with its own App
        fun clear(owner: Any, field: String, value: Any?) =
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        clear(BillingManager, "app", null)
        clear(SessionTracker, "application", null)
        clear(SessionTracker, "startedCount", 0)
        clear(SessionTracker, "state", SessionState.Stopped)
        BillingClient.reset()
    }

    fun idle() = repeat(3) {
        ShadowLooper.getAllLoopers().forEach { if (it != Looper.getMainLooper()) shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun topFragment(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.fragments.lastOrNull { it.isAdded }

    fun grant() {
        koin<ConsentManager>().grant()
        idle()
    }

    fun firebaseEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
}
