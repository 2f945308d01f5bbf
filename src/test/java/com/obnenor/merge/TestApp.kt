/*
 * Hooks Robolectric's per-test lifecycle onto the app. afterTest first stops Koin, then resets
 * static fields by reflection, so the App created for the next test starts Koin, billing and both
 * session trackers again instead of finding them already started.
 */
package com.obnenor.merge

import com.android.billingclient.api.BillingClient
import com.obnenor.billing.client.BillingManager
import com.obnenor.core.session.SessionState
import com.obnenor.core.session.SessionTracker
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication
import com.obnenor.gandalf.session.SessionTracker as CampaignSessionTracker
import java.lang.reflect.Method

/**
 * Robolectric's test stand-in for the manifest's App (it picks "Test" + the application's name): the same App,
 * and after every test of any class Koin is stopped and the once-per-process starts (BillingManager, both
 * SessionTrackers) are reset, so the next test's App starts them again.
 */
class TestApp : App(), TestLifecycleApplication {
    /**
     * Nothing to do before a test: App.onCreate already runs its normal start.
     */
    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        stopKoin()
        resetOncePerProcessStarts()
    }
}

/** BillingManager and the SessionTrackers start once per process; this lets the next test's app start them again. */
fun resetOncePerProcessStarts() {
    // set(null, value) writes a static field found on the owner's class; a name the class lacks
    // throws NoSuchFieldException.
    fun clear(owner: Any, field: String, value: Any?) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    clear(BillingManager, "app", null)
    clear(SessionTracker, "application", null)
    // The counter goes back to 0 and the state to Stopped, so the next start is seen as the first.
    clear(SessionTracker, "startedCount", 0)
    clear(SessionTracker, "state", SessionState.Stopped)
    clear(CampaignSessionTracker, "application", null)
    clear(CampaignSessionTracker, "startedActivityCount", 0)
    BillingClient.reset()
}
