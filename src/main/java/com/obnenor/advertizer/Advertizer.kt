/*
 * Runs AppLovin SDK ads (a banner, one interstitial and one rewarded instance) for a single
 * attached activity, building each instance lazily from that activity and the configurator's
 * per-format settings. attachActivity subscribes two Rx streams: one combines the enabled flag
 * with consent and either initializes the SDK or releases every instance, the other cancels the
 * opposite full-screen format whenever a new full-screen request is emitted after initialization.
 * SDK initialization writes IAB consent preferences, passes consent to AppLovin, then sets
 * isInitializedSubject to true, which gates the ad instances and may start pre-caching. Ads start
 * only after an activity is attached and setEnabled has been called, and detaching clears the
 * subscriptions and releases everything. Impressions reported by the instances are republished on
 * one shared subject.
 */
package com.obnenor.advertizer

import android.app.Activity
import android.app.Application
import android.preference.PreferenceManager
import androidx.annotation.MainThread
import com.obnenor.advertizer.ads.Banner
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.advertizer.ads.ImpressionListener
import com.obnenor.advertizer.ads.Interstitial
import com.obnenor.advertizer.ads.Rewarded
import com.obnenor.advertizer.common.AdsKeys
import com.obnenor.advertizer.common.AdvertizerPreferences
import com.obnenor.advertizer.common.AppAdInfo
import com.obnenor.advertizer.common.Configurator
import com.obnenor.core.consent.ConsentManager
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.concurrent.TimeoutException

/**
 * keySet configures a fresh AdsKeys that seeds the Configurator, and verboseLogs is passed to the
 * AppLovin SDK settings on each initialization.
 */
class Advertizer(
    private val app: Application,
    private val verboseLogs: Boolean = false,
    keySet: AdsKeys.() -> Unit,
) : ImpressionListener {

    /**
     * Passed to RequestCallback.onCanceled: requestFullScreenAd reports ALREADY_ON_SCREEN and
     * APP_IN_BACKGROUND, and the intersection stream in attachActivity cancels with NEW_REQUEST.
     */
    enum class CancelCause {
        MANUAL, ADS_DISABLED, NEW_REQUEST, ALREADY_ON_SCREEN, APP_IN_BACKGROUND,
    }

    enum class Error {
        NO_FILL, NO_INTERNET, TIME_OUT, UNKNOWN;

        companion object {

            /**
             * Maps an SDK error code to an exception: -103 gives NoInternetException, 204
             * NoFillException, -102 TimeoutException, and any other value, null included,
             * UnknownException.
             */
            fun fromErrorCode(exceptionCode: Int?): Exception =
                when (exceptionCode) {
                    -103 -> NoInternetException()
                    204 -> NoFillException()
                    -102 -> TimeoutException()
                    else -> UnknownException()
                }

            /**
             * Uses the same code table as fromErrorCode but returns the enum, so 204 gives NO_FILL
             * and 0 gives UNKNOWN.
             */
            fun mapErrorCode(errorCode: Int): Error =
                when (errorCode) {
                    204 -> NO_FILL
                    -102 -> TIME_OUT
                    -103 -> NO_INTERNET
                    else -> UNKNOWN
                }

            /**
             * Recovers the enum from an exception produced by fromErrorCode, so
             * fromThrowable(fromErrorCode(-102)) is TIME_OUT; any other throwable maps to UNKNOWN.
             */
            fun fromThrowable(throwable: Throwable): Error =
                when (throwable) {
                    is NoInternetException -> NO_INTERNET
                    is TimeoutException -> TIME_OUT
                    is NoFillException -> NO_FILL
                    else -> UNKNOWN
                }
        }
    }

    class NoFillException : Exception("No fill")
    class NoInternetException : Exception("No Internet")
    class UnknownException : Exception("Unknown Exception")

    // PRIVATE
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Holds the subscriptions made in attachActivity; detachActivity clears them so a later attach
     * does not double-subscribe.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Replays the latest setEnabled value to the stream built on each new attach.
     */
    private val enabledSubject = BehaviorSubject.create<Boolean>()

    // PUBLIC
    val gdpr = ConsentManager(app)

    // SDK & Init
    val configurator: Configurator =
        Configurator(AdsKeys().apply(keySet))
    private val prefs = AdvertizerPreferences(app)
    /**
     * Starts false, becomes true in notifyInitialized and false again in releaseSDK.
     */
    private val isInitializedSubject = BehaviorSubject.createDefault(false)
    /**
     * Because the subject replays its latest value, a subscriber added after initialization
     * receives a Unit at once; false values are filtered out.
     */
    val onInitialized: Observable<Unit>
        get() = isInitializedSubject.filter { it == true }.map { }

    // Actions
    private val fullScreenAdShowObserver = PublishSubject.create<FullScreenAds.Type>()


    // BANNER
    private var bannerInst: Banner? = null

    /**
     * Returns null while no activity is attached; once built, the banner is reused until
     * releaseSDK drops it.
     */
    fun getBanner(): Banner? {
        if (bannerInst == null) {
            bannerInst = getActivity()?.let { Banner(it, configurator.banner, onInitialized, this) }
        }
        return bannerInst
    }

    // INTERSTITIAL & REWARDED
    private var interInst: Interstitial? = null
    private var interPreCacheHandler: FullScreenAds? = null
    private var rewardedInst: Rewarded? = null
    /**
     * Keeps a rewarded instance that release() left unreleased; while it is held and not yet
     * released, getRewarded builds no new instance.
     */
    private var lostRewarded: Rewarded? = null
    private var rewardedPreCacheHandler: FullScreenAds? = null
    /**
     * The interstitial shares fullScreenAdShowObserver with the rewarded instance, so show
     * requests from either one reach the intersection stream in attachActivity.
     */
    private fun getInterstitial(): Interstitial? {
        if (interInst == null) {
            interInst = getActivity()?.let {
                Interstitial(
                    activity = it,
                    prefs = prefs,
                    config = configurator.interstitial,
                    initialized = onInitialized,
                    type = FullScreenAds.Type.INTERSTITIAL,
                    requestShowObservable = fullScreenAdShowObserver,
                    impressionListener = this
                )
            }
        }
        return interInst
    }

    private fun getRewarded(): Rewarded? {
        // A new instance is built only when none is cached and no lost rewarded instance is still
        // alive; otherwise the current field, possibly null, is returned.
        if (rewardedInst == null && (lostRewarded == null || lostRewarded?.isReleased == true)) {
            rewardedInst = getActivity()?.let {
                Rewarded(
                    activity = it,
                    prefs = prefs,
                    config = configurator.rewarded,
                    initialized = onInitialized,
                    requestShowObservable = fullScreenAdShowObserver,
                    impressionListener = this
                )
            }
        }
        return rewardedInst
    }

    // Custom observer for general impression
    private val impressionEventSubject = PublishSubject.create<AppAdInfo>()
    /**
     * Returns the subject itself, so callers can also push events into it.
     */
    fun observeImpressionEvents(): Subject<AppAdInfo> = impressionEventSubject
    override fun onImpression(adInfo: AppAdInfo) {
        Timber.d("onImpression $adInfo")
        impressionEventSubject.onNext(adInfo)
    }

    // PRIVATE
    private fun getActivity(): Activity? = activityRef?.get()

    /**
     * Writes the same flag to all three formats; attachActivity calls it first with the raw
     * enabled value and again with the value combined with consent.
     */
    private fun enableAds(enabled: Boolean) {
        configurator.banner.isAllow.set(enabled)
        configurator.interstitial.isAllow.set(enabled)
        configurator.rewarded.isAllow.set(enabled)
    }

    private fun initSDK() {
        getActivity()?.let {
            AppLovinSdk.getInstance(it).apply {
                mediationProvider = "max"
                userIdentifier = configurator.appLovinUserId
                settings.setVerboseLogging(verboseLogs)
            }
            AppLovinSdk.initializeSdk(it, initSdkInitializationListener())
        }
    }

    /**
     * The listener returns early if the activity was detached during initialization, and finally
     * makes notifyInitialized run even if consent setup throws.
     */
    private fun initSdkInitializationListener(): AppLovinSdk.SdkInitializationListener {
        return AppLovinSdk.SdkInitializationListener { appLovinSdkConfiguration ->

            // AppLovin SDK is initialized, start loading ads
            if (getActivity() == null) return@SdkInitializationListener

            try {
                setIABGDPRPrefs()
                initThirdPartySDK()

                // Set Consent
                setConsent(gdpr.isGranted())

            } catch (e: Exception) {
                e.printStackTrace()
                Timber.d("ERROR ${e.message}")
            } finally {
                notifyInitialized()
                Timber.d("Initialized")
            }
        }
    }

    /**
     * After publishing readiness, optionally pre-caches each full-screen format with a request
     * that has a 10-second cache lifetime and autoShow set.
     */
    private fun notifyInitialized() {
        isInitializedSubject.onNext(true)

        if (configurator.rewarded.isAllowPreCacheOnStart.get()) {
            // Pre-caching of rewarded is skipped while a lost rewarded instance is still alive.
            if (lostRewarded == null || lostRewarded?.isReleased == true) {
                val rewarded = getRewarded()
                if (rewarded == null || !rewarded.hasRequest()) {
                    Timber.d("Try to preCache Rewarded")
                    // Any earlier pre-cache request is cancelled before its handler is replaced,
                    // so only one is pending per format.
                    rewardedPreCacheHandler?.cancel()
                    rewardedPreCacheHandler = requestFullScreenAd(
                        FullScreenAds.Type.REWARDED,
                        object : FullScreenAds.PreCacheRequest(
                            cacheTimeToLiveSec = 10L,
                            autoShow = true,
                        ) {}
                    )
                } else {
                    Timber.d("Skip preCache because Rewarded already requested")
                }
            } else {
                Timber.d("Skip preCache because Rewarded already requested")
            }
        }

        if (configurator.interstitial.isAllowPreCacheOnStart.get()) {
            val inter = getInterstitial()
            if (inter == null || !inter.hasRequest()) {

                Timber.d("Try to preCache inter")
                interPreCacheHandler?.cancel()
                interPreCacheHandler = requestFullScreenAd(
                    FullScreenAds.Type.INTERSTITIAL,
                    object : FullScreenAds.PreCacheRequest(
                        cacheTimeToLiveSec = 10L,
                        autoShow = true,
                    ) {}
                )
            } else {
                Timber.d("Skip preCache because Interstitial already requested")
            }
        }
    }

    /**
     * Releases each instance and drops the references so the next getter builds fresh ones against
     * the next activity; pre-cache handlers are dropped without being cancelled, and readiness
     * goes false last.
     */
    private fun releaseSDK() {
        bannerInst?.release()
        bannerInst = null
        interInst?.release()
        interInst = null
        rewardedInst?.release()
        // A rewarded instance still not released after release() is kept as lostRewarded rather
        // than forgotten.
        if (rewardedInst != null && rewardedInst?.isReleased == false) {
            lostRewarded = rewardedInst
        }
        rewardedInst = null
        interPreCacheHandler = null
        rewardedPreCacheHandler = null
        resetSession()

        releaseThirdPartySDK()
        isInitializedSubject.onNext(false)
    }

    private fun setConsent(isGranted: Boolean) {
        getActivity()?.let {
            AppLovinPrivacySettings.setHasUserConsent(isGranted, it)
        }
        Timber.d("setConsent %b", isGranted)
    }

    /**
     * Writes to the default SharedPreferences: SubjectToGDPR is "1" in both branches,
     * ConsentString is "1" when consent is granted and "0" otherwise, and LastUpdated is the
     * current time in milliseconds.
     */
    private fun setIABGDPRPrefs() {

        PreferenceManager.getDefaultSharedPreferences(app).edit().also {

            if (gdpr.isGranted()) {

                it.putString("IABConsent_SubjectToGDPR", "1")
                it.putString("IABConsent_ConsentString", if (gdpr.isGranted()) "1" else "0")

                Timber.d("IAB: gdprApplies() == TRUE, gdpr.isGranted() == ${gdpr.isGranted()}")
            } else {

                it.putString("IABConsent_SubjectToGDPR", "1")
                it.putString("IABConsent_ConsentString", "0")

                Timber.d("IAB: gdprApplies() == TRUE, gdpr.isGranted() == false")
            }

            it.putLong("IABConsent_LastUpdated",System.currentTimeMillis())
        }.apply()
    }

    private fun initThirdPartySDK() {
        // no preInitSDK
    }

    private fun releaseThirdPartySDK() {
        // no preInitSDK
    }

    // PUBLIC
    fun setEnabled(enabled: Boolean) {
        enabledSubject.onNext(enabled)
    }

    /**
     * Returns the instance that received the request, or null when none could be built; every path
     * either forwards the request or reports a cancel cause to it.
     */
    fun requestFullScreenAd(
        type: FullScreenAds.Type,
        request: FullScreenAds.RequestCallback
    ): FullScreenAds? {
        // A rewarded request force-releases any lost rewarded instance first, which lets
        // getRewarded build a new one.
        if (type == FullScreenAds.Type.REWARDED) {
            lostRewarded?.forceRelease()
            lostRewarded = null
        }
        val fs: FullScreenAds? = when (type) {
            FullScreenAds.Type.INTERSTITIAL -> getInterstitial()
            FullScreenAds.Type.REWARDED -> getRewarded()
        }
        if (fs != null) {
            // Both instances are checked, so a full-screen ad of either type on screen blocks
            // requests of both types.
            if (interInst?.isOnScreen() == true || rewardedInst?.isOnScreen() == true) {
                request.onCanceled(CancelCause.ALREADY_ON_SCREEN)
            } else {
                fs.requestShow(request)
            }
        } else {
            // With no attached activity no instance can be built, and this case is reported as
            // APP_IN_BACKGROUND.
            request.onCanceled(CancelCause.APP_IN_BACKGROUND)
        }
        return fs
    }

    /**
     * Resets the session state of all ad instances
     */
    fun resetSession() {
        bannerInst?.resetSession()
        interInst?.resetSession()
        rewardedInst?.resetSession()
    }

    @MainThread
    fun attachActivity(activity: Activity) {
        // Re-attaching first detaches the previous activity, which clears the subscriptions and
        // releases the SDK state before new streams are built.
        getActivity()?.let { detachActivity(it) }
        activityRef = WeakReference(activity)

        // Emits only after both enabledSubject and gdpr.granted have emitted. enabledSubject has no
        // default, so ads stay off until setEnabled is called. Ads are allowed only when enabled
        // and consent are both true.
        Observable.combineLatest(
            enabledSubject
                .distinctUntilChanged()
                .doOnNext { enableAds(it) },

            gdpr.granted
                .distinctUntilChanged()
                .doOnNext { Timber.d("gdpr.status: $it") },

            BiFunction<Boolean, Boolean, Boolean> { adsEnable, adsConsent -> adsEnable && adsConsent }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribeBy(
                onNext = { enable ->
                    enableAds(enable)

                    if (enable) {
                        // Runs on every transition of the combined value to true, so turning ads
                        // off and on again re-initializes the SDK and re-runs pre-caching.
                        initSDK()
                    } else {
                        releaseSDK()
                    }
                },
                onError = { Timber.e(it) },
            )
            .addTo(compositeDisposable)

        // Intersection protect
        Observables.combineLatest(
            fullScreenAdShowObserver,
            onInitialized
        ) { adType, _ -> adType }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Timber.d("AdType ${it.name}")
                when (it ?: return@subscribe) {
                    FullScreenAds.Type.REWARDED -> {
                        // A rewarded request cancels any pending interstitial; because
                        // combineLatest re-emits the last type whenever onInitialized emits again,
                        // each re-initialization repeats this cancellation.
                        interInst?.cancel(CancelCause.NEW_REQUEST)
                    }

                    FullScreenAds.Type.INTERSTITIAL -> {
                        rewardedInst?.cancel(CancelCause.NEW_REQUEST)
                    }
                }
            }
            .addTo(compositeDisposable)
    }

    @MainThread
    fun detachActivity(activity: Activity) {
        // A detach from any activity other than the current one is ignored, so a stale onDestroy
        // after a new attach leaves the current state untouched.
        if (getActivity() != activity) return
        activityRef = null
        compositeDisposable.clear()
        releaseSDK()
        // The lost rewarded reference is dropped only once it is released; an unreleased one stays
        // held until a rewarded request force-releases it.
        if (lostRewarded != null && lostRewarded?.isReleased == true) {
            lostRewarded = null
        }
    }

    /**
     * Does nothing while no activity is attached.
     */
    fun showMediationDebug() {
        getActivity()?.let {
            AppLovinSdk.getInstance(it).showMediationDebugger()
        }
    }
}
