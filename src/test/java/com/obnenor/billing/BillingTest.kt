/*
 * Runs the billing library end to end under Robolectric. Each test loads BillingClient with
 * product details and with owned, pending or queued purchases, starts BillingManager through init,
 * and then drives the subscription and in-app managers. It then checks the published and stored
 * subscription status, the WorkManager unique check work and the analytics calls. setUp and
 * tearDown both call resetOncePerProcessStarts so each start begins from the same state. waitUntil
 * pumps the main looper so that callbacks posted from background threads can finish before any
 * assertion.
 */
package com.obnenor.billing

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.obnenor.billing.client.BillingManager
import com.obnenor.billing.client.init
import com.obnenor.billing.google.history.HistoryStorage
import com.obnenor.billing.model.BillingPreferences
import com.obnenor.billing.model.ProductsResult
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.model.SubscriptionStatus.SubscriptionState2
import com.obnenor.billing.util.CheckWorker
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.resetOncePerProcessStarts
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/** Billing as the app joins it: BillingManager.init, then the managers it hands out (Play stand-in in place). */
// the library alone: the manifest's App would start a second BillingManager user of its own
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class BillingTest {

    // android.test.* ids pass the signature check without a signature (SignatureVerifier's own rule)
    private val subs = "android.test.purchased"
    /**
     * Same id as subs. The two products are told apart only by the SKU type (SUBS or INAPP) passed
     * to the BillingClient calls.
     */
    private val inApp = "android.test.purchased"
    /**
     * Filled in setUp, so no field initializer or lazy block may read it before setUp has run.
     */
    private lateinit var app: Application
    /**
     * Built and created only on first use, so tests that never launch a purchase flow never create
     * it. Each test gets its own instance because JUnit makes a new test object per test.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).create().get() }

    @Before
    fun setUp() {
        // Runs before the application is read, so state left by an earlier test in the same
        // process cannot reach this test's init.
        resetOncePerProcessStarts()
        app = RuntimeEnvironment.getApplication()
        // getInstance throws IllegalStateException when WorkManager has no instance yet, so the
        // catch runs only the first time.
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            // The executor runs each task inline on the calling thread. Enqueue and cancel calls
            // therefore show up in getWorkInfosForUniqueWork without waiting on a thread pool.
            WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        }
    }

    @After
    fun tearDown() = resetOncePerProcessStarts()

    /**
     * publicKey and userId end up as the Purchases apiKey and appUserID, as the first test checks.
     * The waitUntil { true } after init idles the main looper once, so work posted during init
     * runs before the test goes on.
     */
    private fun start() = BillingManager.init(app) {
        orderPrefix = "YOUR_ORDER_PREFIX"
        publicKey = "rc_key"
        appsFlyerDevKey = "af_dev_key"
        userId = "client-1"
    }.also { waitUntil { true } }

    /**
     * Runs at most 400 rounds of idle, check and a 5 ms sleep, which is about 2 s of sleeping in
     * all, then fails. The condition is checked only after an idle, so waitUntil { true } works as
     * a single idle pass. The sleep lets background threads move on between passes.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /**
     * Price 4.99 is sent as 4990000 micros (4.99 × 1,000,000), the value the price test reads
     * back. When trial is given it is an ISO-8601 period such as P3D.
     */
    private fun details(id: String, type: String, trial: String = "") = SkuDetails(
        """{"productId":"$id","type":"$type","price":"4.99","price_amount_micros":4990000,"price_currency_code":"USD","freeTrialPeriod":"$trial"}""")

    /**
     * Signature defaults to empty and state to 0. The tests override them one at a time to build
     * the purchases that must be refused.
     */
    private fun purchase(id: String, token: String, order: String, signature: String = "", state: Int = 0) = Purchase(
        """{"productId":"$id","purchaseToken":"$token","orderId":"$order","autoRenewing":true,"purchaseState":$state}""", signature)

    /**
     * These getters are read again on every access, so they see whatever BillingManager holds
     * after the latest init.
     */
    private val subscriptions get() = BillingManager.subscriptions
    private val status get() = subscriptions.getSubscriptionStatus().state
    private fun storedStatus() = BillingPreferences(app).subscriptionStatus.get().state
    /**
     * get() blocks until the WorkInfo list is ready. The inline executor from setUp keeps that
     * wait short.
     */
    private fun checkWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("subs_check_name").get()

    /**
     * Subscribes before the purchase so the result cannot be missed, then waits for it. The extra
     * idle pass lets status and storage updates posted after the emission settle. single() fails
     * the test if one purchase sends more than one result.
     */
    private fun buySubscription(id: String = subs): PurchaseResult {
        val results = mutableListOf<PurchaseResult>()
        subscriptions.getPurchaseUpdates().subscribe { results.add(it) }
        subscriptions.purchase(activity, id)
        waitUntil { results.isNotEmpty() }
        waitUntil { true }
        return results.single()
    }

    /**
     * Finishes only when the callback runs. A check that never calls back fails through
     * waitUntil's timeout.
     */
    private fun checkSubscription() {
        var done = false
        subscriptions.checkSubscription { done = true }
        waitUntil { done }
    }

    @Test
    fun startRunsAnalyticsAndStartsServicesWithTheForeground() {
        BillingClient.addSkuDetails(details(subs, SUBS), details(inApp, INAPP))
        BillingClient.addOwnedPurchase(SUBS, purchase(subs, "s1", "GPA.1"))
        BillingClient.addOwnedPurchase(INAPP, purchase(inApp, "i1", "GPA.2"))
        start()
        assertEquals("rc_key", Purchases.sharedInstance.apiKey)
        assertEquals("client-1", Purchases.sharedInstance.appUserID)
        // The owned subscription is not yet active right after start. Status turns ActivePaid only
        // once an activity reaches the foreground below.
        assertEquals(SubscriptionState2.Inactive, status)
        val restored = mutableListOf<String>()
        BillingManager.inApps.purchases.subscribe { list -> restored += list.map { it.purchaseToken } }

        // setup() takes the activity through create, start and resume, which brings the app to the
        // foreground.
        val foreground = Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { status == SubscriptionState2.ActivePaid && restored.isNotEmpty() }
        foreground.pause().stop()
        // Moves the main looper clock forward 3 s while the app is in the background, so delayed
        // tasks run before the return to the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val seen = restored.size
        foreground.start().resume()
        // A second restore after returning to the foreground shows that the in-app restore runs on
        // every foreground entry, not just the first one.
        waitUntil { restored.size > seen }
        // Only i1 appears: the subscription token s1 is never handed out through the in-app
        // stream, though both products share one id.
        assertEquals(setOf("i1"), restored.toSet())
    }

    @Test
    fun boughtSubscriptionIsActiveAndStored() {
        BillingClient.addSkuDetails(details(subs, SUBS))
        start()
        // setUpPurchase sets the purchase that the next purchase flow returns.
        BillingClient.setUpPurchase(purchase(subs, "s1", "GPA.1"))
        val result = buySubscription()
        assertTrue(result.isSuccess)
        assertEquals("s1", result.purchase!!.purchaseToken)
        assertEquals(SubscriptionState2.ActivePaid, status)
        // The status is checked in memory and in BillingPreferences, so it holds after the process
        // restarts.
        assertEquals(SubscriptionState2.ActivePaid, storedStatus())
    }

    // the stand-in answers unpaid; a purchase whose signature fails or that is pending grants nothing
    @Test
    fun unpaidUnverifiedOrPendingPurchasesGrantNothing() {
        BillingClient.addSkuDetails(details(subs, SUBS), details("premium_month", SUBS))
        start()
        // No purchase is set up, so the flow returns without a purchase and isSuccess is false.
        assertFalse(buySubscription().isSuccess)

        // premium_month is not an android.test.* id, so this signature goes through the real check
        // and fails.
        BillingClient.setUpPurchase(purchase("premium_month", "s2", "GPA.2", signature = "c2lnbmF0dXJl"))
        assertFalse(buySubscription("premium_month").isSuccess)
        // A check run after the refused purchase must not turn it into an active subscription
        // either.
        checkSubscription()

        // The same test id as the first attempt, but with purchaseState 4 instead of 0. Only the
        // state changes between the two cases.
        BillingClient.setUpPurchase(purchase(subs, "s3", "GPA.3", state = 4))
        assertFalse(buySubscription().isSuccess)
        assertEquals(SubscriptionState2.Inactive, status)
        assertEquals(SubscriptionState2.Inactive, storedStatus())
    }

    // a trial is published and re-checked daily until its first payment
    @Test
    fun trialIsPublishedAndDailyWorkerTracksItsFirstPayment() {
        // The P3D free trial period in the details is what makes the bought purchase count as a
        // trial.
        BillingClient.addSkuDetails(details(subs, SUBS, trial = "P3D"))
        start()
        val published = mutableListOf<SubscriptionState2>()
        subscriptions.observeSubscriptionStatus().subscribe { published.add(it.state) }
        BillingClient.setUpPurchase(purchase(subs, "s1", "GPA.7"))
        assertTrue(buySubscription().purchase!!.isTrial)
        // Buying the trial enqueues the unique check work. Waiting for ENQUEUED makes sure it was
        // scheduled before the worker is run by hand below.
        waitUntil { checkWork().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        assertEquals(SubscriptionState2.ActiveTrial, published.last())
        // The trial purchase is logged as a purchase worth 0 USD, since nothing has been charged
        // yet.
        assertEquals("fb_mobile_purchase 0 USD", AppEventsLogger.flushed.last())

        // reset clears everything in the client, so the details and the owned purchase are added
        // again before the worker queries them.
        BillingClient.reset()
        BillingClient.addSkuDetails(details(subs, SUBS, trial = "P3D"))
        // Same token s1 with order id GPA.7..0, the form Play gives a subscription's first renewal
        // order. Here it marks the first payment after the trial.
        BillingClient.addOwnedPurchase(SUBS, purchase(subs, "s1", "GPA.7..0"))
        val wm = WorkManagerImpl.getInstance(app)
        // WorkerParameters are built by hand so CheckWorker can run at once without WorkManager
        // scheduling it. The progress and foreground updaters return futures that never complete.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf("subs_check"), WorkerParameters.RuntimeExtras(), 0,
            { it.run() }, wm.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        var workResult: Any? = null
        // doWork runs on its own thread so that the main looper can keep being idled by waitUntil
        // while it runs.
        thread { workResult = CheckWorker(app, params).doWork() }
        waitUntil { workResult != null }
        waitUntil { published.last() == SubscriptionState2.ActivePaid }
        assertEquals("fb_mobile_complete_registration", AppEventsLogger.flushed.last())
        // After the first payment the daily check is no longer needed, so the unique work ends up
        // CANCELLED.
        waitUntil { checkWork().single().state == WorkInfo.State.CANCELLED }
    }

    // a subscription that is no longer owned expires, and the stored status follows
    @Test
    fun lapsedSubscriptionExpires() {
        BillingClient.addSkuDetails(details(subs, SUBS))
        BillingClient.addOwnedPurchase(SUBS, purchase(subs, "s1", "GPA.1"))
        start()
        checkSubscription()
        assertEquals(SubscriptionState2.ActivePaid, status)

        // expirePurchase makes the token s1 no longer owned. The next check sees the lapse and
        // moves the status from ActivePaid to ExpiredPaid.
        BillingClient.expirePurchase("s1")
        checkSubscription()
        assertEquals(SubscriptionState2.ExpiredPaid, status)
        // Reset and start again, so the ExpiredPaid assertion after it can only come from stored
        // status, not from memory.
        resetOncePerProcessStarts()
        start()
        assertEquals(SubscriptionState2.ExpiredPaid, status)
    }

    @Test
    fun inAppIsBoughtRestoredAndConsumedOnce() {
        BillingClient.addSkuDetails(details(inApp, INAPP))
        start()
        val flow = mutableListOf<PurchaseResult>()
        val restored = mutableListOf<List<String>>()
        BillingManager.inApps.purchaseFlow.subscribe { flow.add(it) }
        BillingManager.inApps.purchases.subscribe { list -> restored.add(list.map { it.purchaseToken }) }
        // The first flow has no purchase set up, so its single result fails.
        BillingManager.inApps.purchase(activity, inApp, true)
        waitUntil { flow.isNotEmpty() }
        assertFalse(flow.single().isSuccess)

        BillingClient.setUpPurchase(purchase(inApp, "i1", "GPA.1"))
        BillingManager.inApps.purchase(activity, inApp, true)
        // Each purchase call adds one result to purchaseFlow, so the second flow is flow[1].
        waitUntil { flow.size == 2 }
        assertEquals("i1", flow[1].purchase!!.purchaseToken)
        BillingManager.inApps.loadPurchases()
        // The restore sends exactly one list, holding the one bought token.
        waitUntil { restored == listOf(listOf("i1")) }

        BillingManager.inApps.consumePurchase(flow[1].purchase!!)
        // A separate client reads the store state directly and does not go through BillingManager.
        val client = BillingClient.newBuilder(app).build()
        waitUntil { client.queryPurchases(INAPP).purchasesList!!.isEmpty() }
        // the store still lists the token (the consume did not reach it): it is not granted again
        BillingClient.addOwnedPurchase(INAPP, purchase(inApp, "i1", "GPA.1"))
        BillingManager.inApps.loadPurchases()
        // The list emptying again shows the re-listed token was consumed again. restored still has
        // one entry, so loadPurchases did not publish the token a second time.
        waitUntil { client.queryPurchases(INAPP).purchasesList!!.isEmpty() }
        assertEquals(1, restored.size)
    }

    @Test
    fun pricesAreQueriedForSubscriptionsAndInApps() {
        BillingClient.addSkuDetails(details(subs, SUBS), details("coins", INAPP), details("no_ads", INAPP))
        start()
        var subsResult: ProductsResult? = null
        var inAppResult: ProductsResult? = null
        // true asks for subscription details and false for in-app ones. Each callback runs once
        // and sets its result.
        BillingManager.queryProductsWithType(listOf(subs), true) { subsResult = it }
        BillingManager.queryProductsWithType(listOf("coins", "no_ads"), false) { inAppResult = it }
        waitUntil { subsResult != null && inAppResult != null }
        assertTrue(subsResult!!.isSuccess && inAppResult!!.isSuccess)
        assertEquals(listOf(subs), subsResult!!.products!!.map { it.id })
        // The products come back in the order the ids were asked for.
        assertEquals(listOf("coins", "no_ads"), inAppResult!!.products!!.map { it.id })
        assertEquals(4990000L, subsResult!!.products!![0].priceMicros)
    }

    // the history sync records an earlier subscription, so buying it again is no trial
    @Test
    fun historySyncStopsASecondTrial() {
        BillingClient.addSkuDetails(details(subs, SUBS, trial = "P3D"))
        // The old subscription is owned and then expired before start. The only place start can
        // learn of it is the purchase history.
        BillingClient.addOwnedPurchase(SUBS, purchase(subs, "old", "GPA.1"))
        BillingClient.expirePurchase("old")
        start()
        // Waits until the history sync has stored the old token for this product id.
        waitUntil { HistoryStorage(app).getPurchaseToken(subs) == "old" }

        BillingClient.setUpPurchase(purchase(subs, "new", "GPA.2"))
        // The details still offer a P3D trial, but the recorded earlier subscription makes the new
        // purchase a non-trial that is active and paid at once.
        assertFalse(buySubscription().purchase!!.isTrial)
        assertEquals(SubscriptionState2.ActivePaid, status)
    }

    @Test
    fun attributionWaitsForConsentAndPushTokenGoesToUninstallTracking() {
        start()
        // Before consent, no AppsFlyer id is sent to Purchases and no device identifiers are
        // collected.
        assertNull(Purchases.sharedInstance.appsflyerID)
        assertFalse(Purchases.sharedInstance.deviceIdentifiersCollected)

        ConsentManager(app).grant()
        // Granting consent starts attribution in the background, so the test waits for the
        // AppsFlyer id to show up in Purchases.
        waitUntil { Purchases.sharedInstance.appsflyerID != null }
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), Purchases.sharedInstance.appsflyerID)
        assertTrue(Purchases.sharedInstance.deviceIdentifiersCollected)
        // Consent leads to exactly one sync.
        assertEquals(1, Purchases.sharedInstance.syncCount)

        // No assertion follows: the call must only finish without throwing after start.
        BillingManager.getAppsFlyerTracker().updateUninstallToken("push-token")
    }
}
