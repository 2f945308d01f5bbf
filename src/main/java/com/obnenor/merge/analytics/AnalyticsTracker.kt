/*
 * Turns game, ad, purchase, settings and launch events into named events with string or int
 * parameters, and sends them to the Facebook, Flurry and Firebase managers and, unless told not
 * to, to the campaign manager. Events logged before consent are held in an in-memory queue. When
 * init's consent callback sets ready, the queue is replayed in insertion order. Delivery runs on
 * one background HandlerThread, so each log call only builds a Bundle and posts work. AppsFlyer is
 * used only for reward-count milestones and is called directly on the caller's thread.
 */
package com.obnenor.merge.analytics

import android.annotation.SuppressLint
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import com.obnenor.billing.model.SubscriptionStatus
import com.obnenor.core.consent.ConsentManager
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.analytics.model.AdPlacement
import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.analytics.model.AdTriggerScreen
import com.obnenor.merge.animation.bundleToMap
import com.obnenor.core.consent.whenGranted
import com.obnenor.merge.game.booster.BoosterType
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.premium.subscription.PremiumSource
import com.obnenor.merge.settings.PrefKey
import com.appsflyer.AppsFlyerLib
import java.util.LinkedList
import timber.log.Timber

/**
 * The constructor is internal, so instances can only be created inside this module; every public
 * log method goes through trackOrQueue.
 */
class AnalyticsTracker internal constructor(
    private val app: Application,
    private val gdpr: ConsentManager,
    internal val facebookManager: FacebookManager,
    private val firebaseManager: FirebaseManager,
    private val flurryManager: FlurryManager,
    private val gandalf: CampaignManager,
) {

    /**
     * Holds events created before ready turns true; drainQueue sends them in the order they were
     * added.
     */
    private val pendingEvents = LinkedList<QueuedEvent>()

    /**
     * Set only inside the consent callback in init, and never set back to false in this class.
     */
    private var ready = false

    /**
     * The thread starts on the first dispatch, not at construction, and its single looper runs
     * posted SDK calls one after another in post order.
     */
    private val handler: Handler by lazy {
        val thread = HandlerThread("fb logging")
        thread.start()

        Handler(thread.looper)
    }

    /**
     * Skips both the consent queue and the background handler; any exception is caught and only
     * the event name is logged, so a failing SDK cannot crash the caller.
     */
    private fun logAppsFlyer(name: String, bundle: Bundle? = null) {
        try {
            AppsFlyerLib.getInstance().trackEvent(app, name, bundle.bundleToMap { it })
            Timber.d("AnalyticsEvent: [AppsFlyer] $name | $bundle")
        } catch (e: Exception) {
            Timber.e("Error logging to AppsFlyer on event:$name")
        }
    }

    /**
     * dispatchEvent only posts work to the handler and never adds to pendingEvents, so the queue
     * does not change while it is being iterated and can be cleared afterwards.
     */
    private fun drainQueue() {
        for (event in pendingEvents) {
            dispatchEvent(event.name, event.bundle, event.sendToGandalf)
        }
        pendingEvents.clear()
    }

    /**
     * Used as an expression body, so the when must be exhaustive; adding a PremiumSource value
     * without a label here stops compilation.
     */
    private fun premiumSourceName(source: PremiumSource) = when (source) {
        PremiumSource.SESSION_START -> "Session Start"
        PremiumSource.GDPR_GRANTED -> "GDPR"
        PremiumSource.TUTORIAL_COMPLETE -> "Tutorial"
        PremiumSource.SETTINGS -> "Settings"
        PremiumSource.UNDO_BOOSTER -> "Undo"
        PremiumSource.SEE_NEXT_BOOSTER -> "See Next"
        PremiumSource.SWAP_BOOSTER -> "Swap"
        PremiumSource.DELETE_BOOSTER -> "Delete"
        PremiumSource.SHOP_SCREEN -> "Shop Screen"
        PremiumSource.UNDEFINED -> "Unknown"
    }

    /**
     * Any booster type other than these three maps to null, and logBoosterUsed then sends nothing.
     */
    private fun boosterName(boosterType: BoosterType) = when (boosterType) {
        BoosterType.UNDO -> "Undo"
        BoosterType.SWAP -> "Swap"
        BoosterType.DELETE -> "Delete"
        else -> null
    }

    /**
     * The bundle is built right away, so parameter values are captured when the event happens, not
     * when a queued event is later drained; without a block the event carries a null bundle.
     */
    private fun trackOrQueue(name: String, sendToGandalf: Boolean = true, block: (Bundle.() -> Unit)? = null) {
        val bundle = block?.let {
            Bundle().apply(it)
        }

        if (ready) {
            dispatchEvent(name, bundle, sendToGandalf)
        } else {
            Timber.d("Analytics event is added to queue: $name")
            pendingEvents.add(QueuedEvent(name, bundle, sendToGandalf))
        }
    }

    /**
     * The same Bundle instance is passed to all three managers. When sendToGandalf is false, the
     * campaign manager never sees the event.
     */
    private fun dispatchEvent(name: String, bundle: Bundle?, sendToGandalf: Boolean) {
        Timber.d("AnalyticsEvent: $name | $bundle")
        handler.post {
            facebookManager.logEvent(name, bundle)
            flurryManager.logEvent(name, bundle)
            firebaseManager.logEvent(name, bundle)

            if (sendToGandalf) {
                gandalf.trackEvent(name, bundle?.bundleToMap { it })
            }
        }
    }

    fun logNewLevel(level: String) {
        trackOrQueue("New Level Achieved") {
            putString("Result", level)
        }
    }

    fun logDeepLink(source: String?) {
        trackOrQueue("Deep Link") {
            putString("Source", source ?: "Unknown")
        }
    }

    fun logPurchase(itemId: String?) {
        // Purchases, subscription, launch, pause, in-app and interstitial-attention events all
        // pass false, which keeps them away from the campaign manager.
        trackOrQueue("Purchase", false) {
            putString("Item ID", itemId ?: "Unknown")
        }
    }

    fun logRainbowCatCreated(rainbow: Boolean) {
        trackOrQueue("Rainbow Cat Created") {
            putString("Type", if (rainbow) "10 and rainbow" else "10 and 10")
        }
    }

    fun logRateReviewShown(buttonTapped: Boolean) {
        trackOrQueue("Rate Review Shown") {
            putString("Result", if (buttonTapped) "Button Tapped" else "Closed")
        }
    }

    fun logResultShared() {
        trackOrQueue("Result Shared")
    }

    fun logReviveMade(catsCleaned: Int) {
        trackOrQueue("Revive Made") {
            putInt("Cats Cleaned", catsCleaned)
        }
    }

    fun logReviveButtonTapped() {
        trackOrQueue("Revive Button Tapped")
    }

    /**
     * Both enums are mapped exhaustively, so each placement and result gets a fixed label, for
     * example SUCCESS gives "Watched".
     */
    fun logRewardedVideoRequest(source: AdPlacement, response: AdResult) {
        trackOrQueue("Rewarded Video Request") {
            putString("Source", when (source) {
                AdPlacement.UNDO_BOOSTER -> "Undo"
                AdPlacement.SEE_NEXT_BOOSTER -> "See Next"
                AdPlacement.MULTIPLY_PRIZE_POPUP -> "Multiply Prize Popup"
                AdPlacement.FREE_SPINS_POPUP -> "Free Spins Popup"
                AdPlacement.REVIVE -> "Revive"
                AdPlacement.UNDEFINED -> "Unknown"
            })
            putString("Response", when (response) {
                AdResult.SUCCESS -> "Watched"
                AdResult.ERROR_NO_INTERNET -> "No Internet"
                AdResult.ERROR_NO_VIDEO -> "No Video"
                AdResult.ERROR_CLOSED -> "Close"
            })
        }
    }

    fun logSettingChanged(item: PrefKey, enabled: Boolean) {
        trackOrQueue("Settings") {
            putString("Item", when (item) {
                PrefKey.SOUND -> "Sounds"
                PrefKey.MUSIC -> "Music"
                PrefKey.VIBRATION -> "Vibration"
            })
            putString("Status", if (enabled) "On" else "Off")
        }
    }

    fun logShopOpened() {
        trackOrQueue("Shop Opened")
    }

    fun logSubscriptionCheckout(source: PremiumSource) {
        trackOrQueue("Subscription Checkout", false) {
            putString("Source", premiumSourceName(source))
        }
    }

    fun logSubscriptionScreenOpened(source: PremiumSource) {
        trackOrQueue("Subscription Screen Opened", false) {
            putString("Source", premiumSourceName(source))
        }
    }

    /**
     * Both checks are independent: a count of 10 or 20 sends both milestone events, 5 or 15 sends
     * only the five-reward one, and 7 sends nothing; a count of 0 also passes both checks.
     */
    fun logRewardsWatched(count: Int)  {
        if (count % 5 == 0) {
            trackOrQueue("5 rewards watched", false)
            logAppsFlyer("5 rewards watched")
        }
        if (count % 10 == 0) {
            trackOrQueue("10 rewards watched", false)
            logAppsFlyer("10 rewards watched")
        }
    }

    fun logWheelSpin(source: AdTriggerScreen, prize: WheelPrize) {
        trackOrQueue("Wheel Spin") {
            putString("Source", when (source) {
                AdTriggerScreen.NEW_LEVEL -> "Next Level Popup"
                AdTriggerScreen.MAIN_SCREEN -> "Main Screen"
            })

            putString("Result", when (prize) {
                WheelPrize.RAINBOW -> "Rainbow cat"
                WheelPrize.UNDO -> "Undo"
                WheelPrize.PLUS_500 -> "+500"
                WheelPrize.SWAP -> "Swap"
                WheelPrize.SWAP_X2 -> "Swap x2"
                WheelPrize.DELETE -> "Delete"
                WheelPrize.DELETE_X2 -> "Delete x2"
            })
        }
    }

    /**
     * The SDK managers are initialised straight away, but nothing is dispatched until consent is
     * granted.
     */
    @SuppressLint("CheckResult")
    fun init() {

        facebookManager.init()
        flurryManager.initFlurry()
        firebaseManager.init()

        // Queued events are sent once consent is given
        gdpr.whenGranted {
            // ready is set before draining, so any event logged after this point is dispatched
            // directly instead of being added to a queue that is about to be cleared.
            ready = true
            drainQueue()
        }
    }

    /**
     * Any subscription state other than the four listed, including states that may be added later,
     * is reported as "Free".
     */
    fun logAppLaunch(status: SubscriptionStatus) {
        trackOrQueue("Application Launch", false) {
            putString("User Status", when (status.state) {
                SubscriptionStatus.SubscriptionState2.ActivePaid -> "Paid"
                SubscriptionStatus.SubscriptionState2.ActiveTrial -> "Trial"
                SubscriptionStatus.SubscriptionState2.ExpiredTrial -> "trial_cancelled"
                SubscriptionStatus.SubscriptionState2.ExpiredPaid -> "paid_cancelled"
                else -> "Free"
            })
        }
    }

    fun logBoosterUsed(boosterType: BoosterType) {
        boosterName(boosterType)?.let {
            trackOrQueue("Booster Used") {
                putString("Type", it)
            }
        }
    }

    fun logLtoFieldFullnessReached() {
        trackOrQueue("LTO Field Fullness Reached", false)
    }

    /**
     * oneColumn picks the game-over label, and level is sent unchanged as the Result value.
     */
    fun logGameFinished(level: String, oneColumn: Boolean) {
        trackOrQueue("Game Finished") {
            putString("Result", level)
            putString("Game Over Type", if (oneColumn) "1 column" else "All columns")
        }
    }

    fun logPauseTapped() {
        trackOrQueue("Pause Tapped", false)
    }

    fun logGameResumed() {
        trackOrQueue("Game Resume")
    }

    fun logGameStarted() {
        trackOrQueue("Game Started")
    }

    fun logInappPurchase(product: String) {
        trackOrQueue("Inapp Purchase Made", false) {
            putString("Product", product)
        }
    }

    fun logInappSelected(product: String)  {
        trackOrQueue("Inapp Selected", false) {
            putString("Product", product)
        }
    }

    fun logInterstitialAttentionScreen() {
        trackOrQueue("Interstitial Attention Screen", false)
    }

    /**
     * The source string is passed through as given, with no mapping to a fixed label.
     */
    fun logInterstitialShown(source: String) {
        trackOrQueue("Interstitial Showed") {
            putString("Source", source)
        }
    }

    /**
     * A snapshot of a deferred event: its name, the Bundle already built in trackOrQueue, and
     * whether it goes to the campaign manager.
     */
    private class QueuedEvent(
        val name: String,
        val bundle: Bundle?,
        val sendToGandalf: Boolean
    )
}
