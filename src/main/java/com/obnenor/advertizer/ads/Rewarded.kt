package com.obnenor.advertizer.ads

import android.app.Activity
import android.os.Handler
import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.Advertizer.CancelCause
import com.obnenor.advertizer.Advertizer.UnknownException
import com.obnenor.advertizer.common.AdvertizerPreferences
import com.obnenor.advertizer.common.Configurator
import com.obnenor.advertizer.common.toAppAdInfo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import h.a.a0
import h.a.f0.c_2
import h.a.f0.g_2
import h.a.m0.b
import h.a.m0.d_2
import h.a.p
import h.a.w
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import l.a.a_2

class Rewarded(
    private val activity: Activity,
    private val config: Configurator.Rewarded,
    private val initialized: p<Unit>,
    private val prefs: AdvertizerPreferences,
    requestShowObservable: w<FullScreenAds.Type>,
    impressionListener: ImpressionListener
) : FullScreenAds(requestShowObservable, impressionListener), MaxRewardedAdListener {

    //сколько предзагрузок было сделано в данной сессии
    private var preCacheAttempts = 0
    //сколько раз подряд не удалась предзагрузка
    private var failPreCacheAttempts = 0
    private var rewardedAd: MaxRewardedAd? = null

    /**
     * Recreated for each request in startRewardedFlow and nulled in disposeRequest, so ad
     * callbacks between requests do nothing.
     */
    private var onLoaded: d_2<Long>? = null
    private var onShown: d_2<Long>? = null
    private var onShow: d_2<Long>? = null
    private var onClosed: d_2<Boolean>? = null
    private val onShownObservable = b.e<Long>()
    private val onCompleteShown = AtomicBoolean(false)

    private var rewardedShown = false
    private var postponedRelease = false

    var isReleased = false
        private set

    init {
        init()
    }

    private fun checkPostponedRelease(){
        if (postponedRelease) {
            release()
            postponedRelease = false
        }
    }

    /**
     * Detaching the listener keeps late ad callbacks from reaching the next request's state.
     */
    override fun disposeRequest() {
        rewardedAd?.setListener(null)
        onLoaded = null
        onShow = null
        onShown = null
        onClosed = null
        onCompleteShown.set(false)
        super.disposeRequest()
    }

    private fun resetOnFailAttempts(){
        failPreCacheAttempts = 0
    }

    private fun startRewardedFlow(request: RequestCallback){
        onLoaded = d_2.F()
        onShow = d_2.F()
        onShown = d_2.F()
        onClosed = d_2.F()

        rewardedAd?.setListener(this)

        val initFlow = initialized
            .firstElement()
            .h()
            .h { a_2.a("RSHOW: initialized($it)") }

        initFlow
            .D(onLoaded!!, c_2<Unit, Long, Long> { _, success -> success} )
            .p(h.a.d0.b.a_2.a())
            .h( object: g_2<Long> {
                override fun accept(t: Long) {
                    a_2.a("RSHOW: onLoaded($t)")
                    request.onReady(t == 0L)
                    if (t >= 0) {
                        if (isAppForeground()) {
                            if (!request.isPreCache) {
                                a_2.a("RSHOW: request show")
                                // Set before showAd so a release during display is deferred.
                                rewardedShown = true
                                rewardedAd?.showAd()
                            } else {
                                a_2.a("RSHOW: skip show because PreCache")
                            }
                        } else {
                            a_2.a("RSHOW: app in background")
                            cancel(CancelCause.APP_IN_BACKGROUND)
                        }
                    } else {
                        // A negative value ends the flow through onError.
                        throw UnknownException()
                    }
                }
            })
            .D(onShow!!, c_2<Long, Long, Long> {succ, _-> succ })
            .h { a_2.a("RSHOW: request.onStartShow($it)") ;request.onStartShow() }
            .v(request.timeOutSec ?: config.loadTimeOutSec.get(), TimeUnit.SECONDS)
            .D(onShown!!, c_2<Long, Long, Long> { _, success -> success })
            .h { if (it > 0) {
                a_2.a("RSHOW: request.onCompleteShown($it)")
                request.onCompleteShown()
            }}
            .D(onClosed!!, c_2<Long, Boolean, Boolean>{ _, closeSuccess -> closeSuccess } )
            .h { a_2.a("RSHOW: request.onClosed($it)") ;request.onClosed(it) }
            .g { a_2.a("RSHOW: doOnDispose") }
            .u(h.a.d0.b.a_2.a())
            .p(h.a.d0.b.a_2.a())
            .a(object : a0<Boolean> {

                override fun onSubscribe(d: h.a.e0.b) {
                    if (!request.isPreCache) {
                        notifyFullScreenShowRequest()
                    }
                    postponedRelease = false
                    this@Rewarded.onCompleteShown.set(false)
                    // Stored before tryToLoad, which can report an already loaded ad at once.
                    flowDisposable = d
                    // Add to queue
                    request.onAddToQueue()
                    // Try to load the ad
                    tryToLoad()
                    a_2.a("RSHOW: onSubscribe")
                }

                override fun onError(e: Throwable) {
                    flowDisposable?.dispose()
                    request.onError(Advertizer.Error.fromThrowable(e))
                    // Cleared before checkPostponedRelease so a pending release takes the
                    // destroying branch instead of postponing again.
                    rewardedShown = false
                    checkPostponedRelease()
                    a_2.a("RSHOW: onError ${e.message}")
                }

                override fun onSuccess(value: Boolean) {
                    onCompleteShown.set(false)
                    // Cleared before checkPostponedRelease so a pending release takes the
                    // destroying branch instead of postponing again.
                    rewardedShown = false
                    checkPostponedRelease()
                    a_2.a("RSHOW: onSuccess")
                }
            })
    }

    private fun tryToLoad(onStartLoad: () -> Unit = {}){
        try {
            // An ad already loaded is reported straight away with the current time instead of
            // loading again.
            if (rewardedAd?.isReady == true) {
                onLoaded?.onSuccess(System.currentTimeMillis())
                a_2.a("RewardedVideo - already loaded")
            } else {
                rewardedAd?.loadAd()
                a_2.a("RewardedVideo - request load")
                // Runs only when loadAd returned without throwing, so pre-cache attempts count
                // only loads that were started.
                onStartLoad.invoke()
            }
        } catch (e: Exception) {
            try {
                onLoaded?.onError(e)
            } finally {
                // Logged in finally so the failure is recorded even if onError throws.
                a_2.a("RewardedVideo - request load error ${e.message}")
            }
        }
    }

    private fun tryToPreCache(){
        if (isReleased) return
        a_2.a("APPLOVIN tryToPreCache")
        // The attempt count resets only in resetSession; when the limit is reached, nothing more
        // is pre-cached this session.
        if (preCacheAttempts < config.preCacheAttemptsPerSession.get()) {
            a_2.a("APPLOVIN tryToPreCache condition OK")
            tryToLoad{
                preCacheAttempts++
                a_2.a("APPLOVIN tryToPreCache request load ad")
            }
        } else {
            a_2.a("APPLOVIN tryToPreCache condition WRONG")
        }
    }

    private fun tryToPreCacheDelayed(){
        if (isReleased) return
        // Post-increment lets at most three retries run, one second apart, on values 0, 1 and 2;
        // the fourth failure in a row resets the count without retrying, so the next failure
        // starts a new series.
        if (failPreCacheAttempts++ < 3) {
            // Handler() binds to the calling thread's Looper, so the retry runs on that thread.
            Handler().postDelayed(object: Runnable{
                override fun run() {
                    tryToPreCache()
                    a_2.a("APPLOVIN tryToPreCacheDelayed")
                }
            }, 1000L)
        } else {
            resetOnFailAttempts()
        }
    }

    override fun getAdType(): Type{
        return Type.REWARDED
    }

    override fun isOnScreen(): Boolean {
        return onShow?.H() == true && onClosed?.H() == false
    }

    override fun init() {
        super.init()
        if (config.isAllow.get()) {
            addDisposable(
                initialized.firstElement()
                    .d(g_2<Unit> { rewardedAd = MaxRewardedAd.getInstance(config.adUnitId, activity) })
            )

            addDisposable(
                onShownObservable.distinctUntilChanged()
                    .filter { it > 0 }
                    .subscribeOn(h.a.l0.a_2.c())
                    .subscribe { prefs.registerRewardedShown(it) }
            )
        }
    }

    fun forceRelease() {
        // Clearing the flag makes release destroy the ad even in the middle of a show.
        rewardedShown = false
        release()
    }

    /**
     * While an ad is on screen, release only marks itself pending; the flow's onSuccess or onError
     * runs it afterwards through checkPostponedRelease.
     */
    override fun release() {
        if(rewardedShown){
            postponedRelease = true
        } else {
            rewardedAd?.setListener(null)
            onShownObservable.onComplete()
            cancel(CancelCause.MANUAL)
            rewardedAd?.destroy()
            rewardedAd = null
            super.release()
            // Once set, requestShow cancels with MANUAL and pre-caching stops.
            isReleased = true
        }
    }

    override fun requestShow(request: RequestCallback){
        super.requestShow(request)
        if (config.isAllow.get()) {
            if (!isReleased) {
                startRewardedFlow(request)
            } else {
                request.onCanceled(CancelCause.MANUAL)
            }
        } else {
            request.onCanceled(CancelCause.ADS_DISABLED)
        }
    }

    override fun resetSession(){
        preCacheAttempts = 0
    }

    /** MAX listeners */
    override fun onRewardedVideoStarted(ad: MaxAd) {
        try {
            onShow?.onSuccess(System.currentTimeMillis())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // In finally so the impression is reported even if onSuccess throws.
            onImpression(ad.toAppAdInfo())
            a_2.a("APPLOVIN onRewardedVideoStarted")
        }
    }

    override fun onRewardedVideoCompleted(ad: MaxAd) {
        a_2.a("APPLOVIN onRewardedVideoCompleted")
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        a_2.a("APPLOVIN onUserRewarded")
        val now = System.currentTimeMillis()
        onCompleteShown.set(true)
        onShown?.onSuccess(now)
        onShownObservable.onNext(now)
        // With a release pending, the close is reported as successful here instead of waiting for
        // onAdHidden.
        if (postponedRelease) onClosed?.onSuccess(true)
    }

    override fun onAdLoaded(ad: MaxAd) {
        onLoaded?.onSuccess(System.currentTimeMillis())
        // A successful load ends the current run of failed pre-cache retries.
        resetOnFailAttempts()
        a_2.a("APPLOVIN onRewardedVideoLoadSuccess")
    }

    override fun onAdDisplayed(ad: MaxAd) {
        a_2.a("APPLOVIN onRewardedVideoDisplayed")
    }

    /**
     * With no reward, onShown gets 0, which skips request.onCompleteShown because that step needs
     * a positive value, and the close is reported as false.
     */
    override fun onAdHidden(ad: MaxAd) {
        a_2.a("APPLOVIN onRewardedVideoClosed")
        val skipSuccess = onCompleteShown.get().not()
        if (skipSuccess) onShown?.onSuccess(0)
        onClosed?.onSuccess(!skipSuccess)
        tryToPreCache()
    }

    override fun onAdDisplayFailed(ad: MaxAd, errorCode: Int) {
        onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
        a_2.a("APPLOVIN onRewardedVideoPlaybackError")
    }

    override fun onAdClicked(ad: MaxAd) {
        onClick.onNext(System.currentTimeMillis())
        a_2.a("APPLOVIN onRewardedVideoClicked")
    }

    override fun onAdLoadFailed(adUnitId: String, errorCode: Int) {
        try {
            // When this holds, the load failure ends the current request through onShown instead
            // of scheduling a pre-cache retry.
            val workedInQueue =  onShown?.G() == true && onShown?.H() == false
            if (workedInQueue) {
                onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
                return
            }
            tryToPreCacheDelayed()
        } finally {
            a_2.a("APPLOVIN onRewardedVideoLoadFailure($errorCode)")
        }
    }
}
