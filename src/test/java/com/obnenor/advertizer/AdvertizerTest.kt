/*
 * Exercises Advertizer under Robolectric, with StandInAdServer answering loads and shows on the
 * paused main looper after LOAD_MS and SHOW_MS. Recorder turns every full-screen callback into a
 * string, so each test asserts a request's whole event sequence, while impressions collects the
 * formats reported by observeImpressionEvents. Time is moved by hand: idle() advances the main
 * looper clock, and request timeouts run on a TestScheduler that moves only through advanceTimeBy.
 * Most tests call start() first, because ads initialize only with consent, an attached activity
 * and ads enabled.
 */
package com.obnenor.advertizer

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.StandInAdServer
import com.applovin.mediation.ads.StandInAdServer.LOAD_MS
import com.applovin.mediation.ads.StandInAdServer.SHOW_MS
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.advertizer.ads.FullScreenAds.Type.INTERSTITIAL
import com.obnenor.advertizer.ads.FullScreenAds.Type.REWARDED
import com.obnenor.advertizer.ads.Interstitial
import com.obnenor.advertizer.common.AppAdFormat
import com.obnenor.advertizer.common.AppAdInfo
import com.obnenor.advertizer.common.AppAdListener
import com.obnenor.core.consent.ConsentManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdvertizerTest {

    /**
     * Records callbacks in call order; showAction keeps the Runnable from onReady so a test can
     * start the show itself.
     */
    private class Recorder(timeOutSec: Long? = null) : FullScreenAds.RequestCallback(timeOutSec) {
        val events = mutableListOf<String>()
        var showAction: Runnable? = null
        override fun onCanceled(cause: Advertizer.CancelCause) { events += "canceled:$cause" }
        override fun onAddToQueue() { events += "queued" }
        override fun onReady(isPreloaded: Boolean, showAction: Runnable?) {
            events += "ready:$isPreloaded"
            this.showAction = showAction
        }
        override fun onError(error: Advertizer.Error) { events += "error:$error" }
        override fun onStartShow() { events += "start" }
        override fun onCompleteShown() { events += "complete" }
        override fun onClosed(completed: Boolean) { events += "closed:$completed" }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val computation = TestScheduler()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val advertizer = Advertizer(app) {
        appLovinUserId = "user-1"
        bannerAdUnitId = "banner"
        interstitialAdUnitId = "inter"
        rewardedAdUnitId = "rewarded"
    }
    private val impressions = mutableListOf<AppAdFormat>()
    /**
     * The full sequence of a request that loads, shows and is watched to the end.
     */
    private val watched = listOf("queued", "ready:false", "start", "complete", "closed:true")

    @Before
    fun setUp() {
        // Timeouts scheduled on the computation scheduler now wait for advanceTimeBy; io work runs
        // at once on the calling thread.
        RxJavaPlugins.setComputationSchedulerHandler { computation }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Null lets loads succeed; this is shared static state, so tests that change it are undone
        // here and in tearDown.
        StandInAdServer.loadErrorCode = null
        advertizer.observeImpressionEvents().subscribe { impressions += it.formatApp }
    }

    @After
    fun tearDown() {
        // Restores the real schedulers, so later tests are not left on the test ones.
        RxJavaPlugins.reset()
        StandInAdServer.loadErrorCode = null
    }

    /**
     * Runs main looper tasks due within ms, advancing its clock by that much; 0 runs only what is
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Ends with idle(), so the initialization posted by setEnabled has run before the test
     * continues.
     */
    private fun start(consent: Boolean = true) {
        if (consent) ConsentManager(app).grant()
        advertizer.attachActivity(activity)
        advertizer.setEnabled(true)
        idle()
    }

    /**
     * Returns the recorder, so a test can read its events after the request.
     */
    private fun request(type: FullScreenAds.Type, recorder: Recorder = Recorder()) =
        recorder.also { advertizer.requestFullScreenAd(type, it) }

    @Test
    fun adsRunOnlyWhenEnabledWithConsentAndStopWithTheActivity() {
        val initialized = advertizer.onInitialized.test()
        start(consent = false)
        // Attached and enabled but without consent, the SDK never initializes.
        initialized.assertNoValues()

        ConsentManager(app).grant()
        idle()
        // Granting consent later is enough; nothing else is called.
        initialized.assertValueCount(1)
        val pending = request(INTERSTITIAL)
        idle(LOAD_MS)
        // An interstitial does not show by itself after loading; it waits for its showAction.
        assertEquals(listOf("queued", "ready:false"), pending.events)
        advertizer.showMediationDebug()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Mediation Debugger"))

        advertizer.setEnabled(false)
        idle()
        // Disabling ads cancels the pending request with MANUAL.
        assertEquals(listOf("queued", "ready:false", "canceled:MANUAL"), pending.events)
        // While ads are disabled, a new request is canceled at once without being queued.
        assertEquals(listOf("canceled:ADS_DISABLED"), request(REWARDED).events)

        advertizer.detachActivity(activity)
        assertNull(advertizer.getBanner())
    }

    @Test
    fun consentWithdrawnBeforeInitializationIsRecordedAsDeclined() {
        ConsentManager(app).grant()
        advertizer.attachActivity(activity)
        advertizer.setEnabled(true)
        // Runs only the first queued task, so consent is withdrawn before the SDK's answer is
        // handled.
        shadowOf(Looper.getMainLooper()).runOneTask() // initSDK; the SDK answers on a later task
        app.getSharedPreferences("gdpr", 0).edit().putBoolean("granted", false).commit()
        idle()
        val iab = PreferenceManager.getDefaultSharedPreferences(app)
        // Declined consent is written even though consent was granted when the SDK started.
        assertEquals("1", iab.getString("IABConsent_SubjectToGDPR", null))
        assertEquals("0", iab.getString("IABConsent_ConsentString", null))
    }

    @Test
    fun bannerShowsInItsContainerAndEachLoadIsAnImpression() {
        start()
        val container = FrameLayout(activity)
        val loads = mutableListOf<String>()
        val banner = advertizer.getBanner()!!
        banner.setBannerContainer(container)
        banner.setAppAdListener(object : AppAdListener {
            override fun onAdLoaded(appAd: AppAdInfo) { loads += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, error: Advertizer.Error) { loads += "failed:$error" }
            override fun onAdDisplayed(appAd: AppAdInfo) {}
            override fun onAdDisplayFailed(appAd: AppAdInfo, error: Advertizer.Error) {}
            override fun onAdClicked(appAd: AppAdInfo) {}
            override fun onAdHidden(appAd: AppAdInfo) {}
        })
        banner.show()
        idle(LOAD_MS)
        val view = container.getChildAt(0)
        assertEquals(View.VISIBLE, view.visibility)
        // A shown banner gets the full banner height from resources.
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.banner_height), view.layoutParams.height)
        assertEquals(listOf(AppAdFormat.BANNER), impressions)

        StandInAdServer.loadErrorCode = -103
        // One refresh period plus one load, so exactly one refresh load completes, and it fails
        // with the code set above.
        idle(StandInAdServer.BANNER_REFRESH_MS + LOAD_MS)
        assertEquals(listOf("loaded", "failed:NO_INTERNET"), loads)

        banner.hide()
        // hide() both hides the view and collapses its height, so it takes no space in the
        // container.
        assertEquals(View.GONE, view.visibility)
        assertEquals(0, view.layoutParams.height)
    }

    @Test
    fun aBannerReleasedBeforeInitializationStaysHidden() {
        start(consent = false)
        val container = FrameLayout(activity)
        val banner = advertizer.getBanner()!!
        banner.setBannerContainer(container)
        banner.show()
        // Released before the SDK has initialized; the later initialization must not show it.
        banner.release()
        ConsentManager(app).grant()
        idle(LOAD_MS)
        assertEquals(View.GONE, container.getChildAt(0).visibility)
        assertTrue(impressions.isEmpty())
    }

    @Test
    fun interstitialPrecachedOnStartShowsThroughItsShowAction() {
        // Must be set before start(), which is when the precache load begins.
        advertizer.configurator.interstitial.isAllowPreCacheOnStart.set(true)
        start()
        idle(LOAD_MS)
        val inter = request(INTERSTITIAL)
        idle()
        // ready:true marks a preloaded ad: it is ready without waiting for a load.
        assertEquals(listOf("queued", "ready:true"), inter.events)

        // An interstitial shows only when the caller runs its showAction.
        inter.showAction!!.run()
        idle()
        assertEquals(listOf("queued", "ready:true", "start", "complete"), inter.events)
        assertEquals(listOf(AppAdFormat.INTERSTITIAL), impressions)
        val prefs = app.getSharedPreferences("advertizer", 0)
        // The show time is stored in the "advertizer" preferences.
        assertTrue(prefs.getLong("last_shown_time_interstitial", 0) > 0)

        idle(SHOW_MS)
        assertEquals("closed:true", inter.events.last())
        advertizer.resetSession()
        // With -1 as the fallback, this proves resetSession wrote 0 rather than removing the key.
        assertEquals(0, prefs.getLong("last_shown_time_interstitial", -1))
    }

    @Test
    fun rewardedShowsOnceLoadedAndRewardsOnlyWhenWatchedToTheEnd() {
        start()
        val full = request(REWARDED)
        idle(LOAD_MS)
        // A rewarded ad shows as soon as it loads, without showAction; SHOW_MS lets the show run
        // to its end.
        idle(SHOW_MS)
        assertEquals(watched, full.events)

        val skipped = request(REWARDED)
        idle(LOAD_MS)
        // Closing early with back gives closed:false and no complete event, though the impression
        // is still counted.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        assertEquals(listOf("queued", "ready:false", "start", "closed:false"), skipped.events)
        assertEquals(listOf(AppAdFormat.REWARDED, AppAdFormat.REWARDED), impressions)
    }

    @Test
    fun rewardedRequestedBeforeInitializationLoadsAndShowsOnceInitialized() {
        ConsentManager(app).grant()
        advertizer.attachActivity(activity)
        advertizer.setEnabled(true)
        // Requested before any idle, so initialization has not run yet; the request is queued and
        // served once it has.
        val early = request(REWARDED)
        idle(LOAD_MS)
        idle(SHOW_MS)
        assertEquals(watched, early.events)
    }

    @Test
    fun rewardedPrecachedOnStartIsReadyAtOnce() {
        advertizer.configurator.rewarded.isAllowPreCacheOnStart.set(true)
        start()
        idle(LOAD_MS)
        val rewarded = request(REWARDED)
        idle()
        // Only the first two events are checked; the rest depend on the show that follows.
        assertEquals(listOf("queued", "ready:true"), rewarded.events.take(2))
    }

    @Test
    fun oneFullScreenAdAtATimeAndReleaseWaitsForTheAdOnScreen() {
        start()
        val inter = request(INTERSTITIAL)
        idle()
        val first = request(REWARDED)
        idle()
        val rewarded = request(REWARDED)
        idle(LOAD_MS)
        // Each new request cancels the one pending before it, across ad types.
        assertEquals(listOf("queued", "canceled:NEW_REQUEST"), inter.events)
        assertEquals(listOf("queued", "canceled:NEW_REQUEST"), first.events)
        // The rewarded ad loaded above is now on screen, so a further request is refused at once.
        assertEquals(listOf("canceled:ALREADY_ON_SCREEN"), request(INTERSTITIAL).events)

        // Detaching during a show postpones the release until the ad closes.
        advertizer.detachActivity(activity)
        idle(SHOW_MS)
        // the postponed release runs once the ad is closed
        assertEquals(watched + "canceled:MANUAL", rewarded.events)
        assertTrue(ShadowDialog.getLatestDialog().isShowing.not())
    }

    @Test
    fun failuresEndTheRequestAndFailedPrecachesRetryThreeTimesInARow() {
        start()
        // The 2-second timeout runs on the TestScheduler, so it fires only after advanceTimeBy
        // below.
        val late = request(INTERSTITIAL, Recorder(timeOutSec = 2))
        idle()
        computation.advanceTimeBy(2, TimeUnit.SECONDS)
        idle()
        assertEquals(listOf("queued", "error:TIME_OUT"), late.events)

        // A load failing with 204 reaches the request as NO_FILL.
        StandInAdServer.loadErrorCode = 204
        val noFill = request(REWARDED)
        idle(LOAD_MS)
        assertEquals(listOf("queued", "error:NO_FILL"), noFill.events)

        StandInAdServer.loadErrorCode = null
        val notShown = Recorder()
        // The returned object is the Interstitial itself, so the test can call its display-failure
        // callback directly.
        val inter = advertizer.requestFullScreenAd(INTERSTITIAL, notShown) as Interstitial
        idle(LOAD_MS)
        inter.onAdDisplayFailed(object : MaxAd {
            override val adUnitId = "inter"
            override val networkName = "AppLovin"
            override val format = MaxAdFormat.INTERSTITIAL
        }, -1)
        idle()
        // A display failure after ready ends the request with UNKNOWN.
        assertEquals(listOf("queued", "ready:false", "error:UNKNOWN"), notShown.events)

        StandInAdServer.loadErrorCode = null
        // Raised so the per-session attempt limit does not cut the retries short.
        advertizer.configurator.rewarded.preCacheAttemptsPerSession.set(10)
        request(REWARDED)
        idle(LOAD_MS)
        // Set after the show has loaded, so only the loads that follow it fail.
        StandInAdServer.loadErrorCode = 204
        val loads = StandInAdServer.loadCount
        idle(SHOW_MS)
        // Longer than the retries need, so any extra load would show up in the count.
        idle(10_000)
        // the precache after the close, then three retries one second apart
        assertEquals(4, StandInAdServer.loadCount - loads)
    }
}
