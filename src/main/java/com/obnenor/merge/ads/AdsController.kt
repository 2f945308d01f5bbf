/*
 * Turns ads of the advertising SDK on or off depending on whether the user is not premium and has
 * granted consent, and lets callers request interstitial and rewarded ads. init attaches the
 * activity, starts the session and impression observers, applies the current allowed state, and
 * then follows changes to premium and consent. handleSubscriptionStatus is the only place that
 * updates the SDK's enabled state, the isAdsAllowed flag and its subject, and it always updates
 * them together. onDestroy clears the kept subscriptions and detaches the activity.
 */
package com.obnenor.merge.ads

import android.annotation.SuppressLint
import android.app.Application

import androidx.appcompat.app.AppCompatActivity

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.ads.Banner
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.advertizer.common.AppAdFormat
import com.obnenor.advertizer.common.AppAdInfo
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.session.SessionTracker
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.debug.flags.DebugFlags
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.tracking.adUnitKeys

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject

class AdsController(
  private val application: Application,
  private val premiumController: SubscriptionController,
  private val gdpr: ConsentManager,
  private val sessionTracker: SessionTracker,
  private val gandalfAnalytics: CampaignTracker,
  private val prefs: GamePrefs,
  private val tweaks: DebugFlags,
  private val remoteConfig: RemoteConfig
) : ActivityScoped() {

  /**
   * Built on first use. init always reaches it at the latest through handleSubscriptionStatus, so
   * it exists by the end of init.
   */
  private val advertizer: Advertizer by lazy {
    Advertizer(application, debugEnabled) {
      appLovinUserId = prefs.clientId.get()
      bannerAdUnitId = adUnitKeys.bannerAdUnit
      interstitialAdUnitId = adUnitKeys.interAdUnit
      rewardedAdUnitId = adUnitKeys.rewardedAdUnit
    }
      .apply {
        // Interstitials may precache both at start and later, while rewarded ads precache only at
        // start, with a per-session attempt count taken from remote config.
        configurator.interstitial.apply {
          isAllowPreCache.set(true)
          isAllowPreCacheOnStart.set(true)
        }
        configurator.rewarded.apply {
          isAllowPreCacheOnStart.set(true)
          preCacheAttemptsPerSession.set(remoteConfig.rewardedPreCacheAttempts)
        }
      }
  }

  /**
   * Reads true until init runs, and changes only through handleSubscriptionStatus.
   */
  var isAdsAllowed = true
    private set
  /**
   * Created without an initial value, so observeIsAdsAllowed emits nothing until init has pushed
   * the first state.
   */
  private val isAdsAllowedSubject = BehaviorSubject.create<Boolean>()
  private val compositeDisposable = CompositeDisposable()

  val banner: Banner? get() = advertizer.getBanner()

  override fun init(activity: AppCompatActivity) {
    super.init(activity)
    observeSession()
    configureAdvertizer()
    // Sets the state synchronously before subscribing, so the filter below compares against a real
    // value. For example, not premium and consent granted gives true.
    handleSubscriptionStatus(!premiumController.isPremium() && gdpr.isGranted())
    // combineLatest emits only after both sources have emitted. The filter then drops any value
    // equal to the current flag, so a first combined value that matches the seeded state does not
    // call setEnabled a second time.
    Observables.combineLatest(premiumController.observePremium(), gdpr.granted) { isPremium, isGranted ->
      !isPremium && isGranted
    }
      .distinctUntilChanged()
      .filter { it != isAdsAllowed }
      .subscribeBy(onNext = { handleSubscriptionStatus(it) })
      .addTo(compositeDisposable)
  }

  /**
   * Visibility also requires shouldHideAds to be false. For example, allowed true and shouldHide
   * true gives false.
   */
  fun observeIsAdsAllowed(): Observable<Boolean> = Observables.combineLatest(
    isAdsAllowedSubject.distinctUntilChanged(),
    prefs.shouldHideAds.asObservable()
  ) { isAdsAllowed, shouldHide ->
    isAdsAllowed && !shouldHide
  }

  override fun onDestroy() {
    compositeDisposable.clear()
    // Detaches only when an activity is held.
    activity?.let { advertizer.detachActivity(it) }
    super.onDestroy()
  }

  @SuppressLint("CheckResult")
  private fun configureAdvertizer() {
    if (activity != null) {
      advertizer.attachActivity(activity!!)
      // Maps each impression to a campaign type on the main thread and tracks it with the
      // impression's map data. Formats with no mapping are not tracked.
      advertizer
        .observeImpressionEvents()
        .observeOn(AndroidSchedulers.mainThread())
        ?.subscribe {
          getAdImpressionCampaignType(it)?.let { type -> gandalfAnalytics.track(type, it.toMapRepresentation()) }
        }
    }
  }

  /**
   * Any format other than banner, interstitial or rewarded maps to null.
   */
  private fun getAdImpressionCampaignType(data: AppAdInfo): CampaignType? {
    return when (data.formatApp) {
      AppAdFormat.BANNER -> CampaignType.BANNER
      AppAdFormat.INTERSTITIAL -> CampaignType.INTERSTITIAL
      AppAdFormat.REWARDED -> CampaignType.REWARDED_VIDEO
      else -> null
    }
  }

  /**
   * The SDK is switched first and the subject emits last, so observers of observeIsAdsAllowed
   * react only after the SDK already has the new state.
   */
  private fun handleSubscriptionStatus(isAdsAllowed: Boolean) {
    advertizer.setEnabled(isAdsAllowed)
    this.isAdsAllowed = isAdsAllowed
    isAdsAllowedSubject.onNext(this.isAdsAllowed)
  }

  /**
   * distinctUntilChanged stops repeated background values from resetting the session more than
   * once per foreground-to-background change.
   */
  private fun observeSession() {
    sessionTracker.observeForeground()
      .distinctUntilChanged()
      .subscribeBy(onNext = { foreground -> if (!foreground) advertizer.resetSession() })
      .addTo(compositeDisposable)
  }

  fun requestInterstitial(request: FullScreenAds.RequestCallback): FullScreenAds? {
    return advertizer.requestFullScreenAd(FullScreenAds.Type.INTERSTITIAL, request)
  }

  fun requestRewardedVideo(request: FullScreenAds.RequestCallback): FullScreenAds? {
    // With the debug flag set, the callback runs the full successful show sequence synchronously
    // and null is returned without any SDK request.
    return if (tweaks.isFakeRewardedImpression) {
      request.apply {
        onAddToQueue()
        onReady(true)
        onStartShow()
        onCompleteShown()
        onClosed(true)
      }
      null
    } else {
      advertizer.requestFullScreenAd(FullScreenAds.Type.REWARDED, request)
    }
  }

  fun showDebugMenu() {
    advertizer.showMediationDebug()
  }
}
