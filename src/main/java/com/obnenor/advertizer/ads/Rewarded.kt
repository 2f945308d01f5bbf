/*
 * Wraps an AppLovin MAX rewarded ad as a full-screen ad and runs each show request through one
 * RxJava Single chain. startRewardedFlow creates four SingleSubjects that the MAX listener
 * callbacks complete. The chain zips them in order behind the SDK-initialized signal, so the
 * RequestCallback hears onReady, onStartShow, onCompleteShown and onClosed in that order. While an
 * ad is being shown, release is deferred and runs when the flow ends. After a close the next ad is
 * pre-cached, within a per-session cap and with a few delayed retries after load failures.
 */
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
import io.reactivex.SingleObserver
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * The ad instance is created only after the first emission of initialized, so a request can start
 * before it exists; init then attaches the listener and loads.
 */
class Rewarded(
    private val activity: Activity,
    private val config: Configurator.Rewarded,
    private val initialized: Observable<Unit>,
    private val prefs: AdvertizerPreferences,
    requestShowObservable: Observer<FullScreenAds.Type>,
    impressionListener: ImpressionListener
) : FullScreenAds(requestShowObservable, impressionListener), MaxRewardedAdListener {

    //сколько предзагрузок было сделано в данной сессии
    private var preCacheAttempts = 0
    //сколько раз подряд не удалась предзагрузка
    private var failPreCacheAttempts = 0
    /**
     * Null until the SDK has initialized, and again after release.
     */
    private var rewardedAd: MaxRewardedAd? = null

    /**
     * The load result is a load timestamp, or 0L when the ad was already ready; these four
     * subjects are null outside an active request.
     */
    private var onLoaded: SingleSubject<Long>? = null
    /**
     * Completes with the reward time, or with 0 when the ad closes without a reward.
     */
    private var onShown: SingleSubject<Long>? = null
    private var onShow: SingleSubject<Long>? = null
    /**
     * Completes true only when the reward came before the close.
     */
    private var onClosed: SingleSubject<Boolean>? = null
    /**
     * Carries reward timestamps for the preferences subscription in init; it is completed on
     * release.
     */
    private val onShownObservable = PublishSubject.create<Long>()
    /**
     * Set by onUserRewarded and read by onAdHidden to tell a rewarded close from a skipped one.
     */
    private val onCompleteShown = AtomicBoolean(false)

    /**
     * True from showAd until the flow ends; while it is set, release only marks postponedRelease.
     */
    private var rewardedShown = false
    private var postponedRelease = false

    var isReleased = false
        private set

    init {
        init()
    }

    /**
     * Callers clear rewardedShown first, so the release call here does the real teardown instead
     * of postponing again.
     */
    private fun checkPostponedRelease(){
        if (postponedRelease) {
            release()
            postponedRelease = false
        }
    }

    /**
     * With the subjects nulled, isOnScreen returns false and the callbacks' null-safe calls do
     * nothing for the finished request.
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
        onLoaded = SingleSubject.create()
        onShow = SingleSubject.create()
        onShown = SingleSubject.create()
        onClosed = SingleSubject.create()

        rewardedAd?.setListener(this)

        // toSingle makes the chain fail if initialized completes without emitting.
        val initFlow = initialized
            .firstElement()
            .toSingle()
            .doOnSuccess { Timber.d("RSHOW: initialized($it)") }

        initFlow
            .zipWith(onLoaded!!, BiFunction<Unit, Long, Long> { _, success -> success} )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess( object: Consumer<Long> {
                override fun accept(t: Long) {
                    Timber.d("RSHOW: onLoaded($t)")
                    request.onReady(t == 0L)
                    if (t >= 0) {
                        if (isAppForeground()) {
                            if (!request.isPreCache) {
                                Timber.d("RSHOW: request show")
                                rewardedShown = true
                                rewardedAd?.showAd()
                            } else {
                                Timber.d("RSHOW: skip show because PreCache")
                            }
                        } else {
                            Timber.d("RSHOW: app in background")
                            cancel(CancelCause.APP_IN_BACKGROUND)
                        }
                    } else {
                        // A negative load value is turned into an error, which the observer's
                        // onError reports.
                        throw UnknownException()
                    }
                }
            })
            .zipWith(onShow!!, BiFunction<Long, Long, Long> {succ, _-> succ })
            .doOnSuccess { Timber.d("RSHOW: request.onStartShow($it)") ;request.onStartShow() }
            .timeout(request.timeOutSec ?: config.loadTimeOutSec.get().toLong(), TimeUnit.SECONDS)
            .zipWith(onShown!!, BiFunction<Long, Long, Long> { _, success -> success })
            .doOnSuccess { if (it > 0) {
                Timber.d("RSHOW: request.onCompleteShown($it)")
                request.onCompleteShown()
            }}
            .zipWith(onClosed!!, BiFunction<Long, Boolean, Boolean>{ _, closeSuccess -> closeSuccess } )
            .doOnSuccess { Timber.d("RSHOW: request.onClosed($it)") ;request.onClosed(it) }
            .doOnDispose { Timber.d("RSHOW: doOnDispose") }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Boolean> {

                // Clears postponedRelease and the reward flag for this request, keeps the
                // disposable, then starts the load that completes onLoaded.
                override fun onSubscribe(d: Disposable) {
                    if (!request.isPreCache) {
                        notifyFullScreenShowRequest()
                    }
                    postponedRelease = false
                    this@Rewarded.onCompleteShown.set(false)
                    flowDisposable = d
                    // Add to queue
                    request.onAddToQueue()
                    // Try to load the ad
                    tryToLoad()
                    Timber.d("RSHOW: onSubscribe")
                }

                // Timeouts, load and display failures and the negative-load error all end here,
                // converted with Advertizer.Error.fromThrowable.
                override fun onError(e: Throwable) {
                    flowDisposable?.dispose()
                    request.onError(Advertizer.Error.fromThrowable(e))
                    rewardedShown = false
                    checkPostponedRelease()
                    Timber.d("RSHOW: onError ${e.message}")
                }

                override fun onSuccess(value: Boolean) {
                    onCompleteShown.set(false)
                    rewardedShown = false
                    checkPostponedRelease()
                    Timber.d("RSHOW: onSuccess")
                }
            })
    }

    /**
     * onStartLoad runs only on the branch that calls loadAd, so an ad that is already ready is not
     * counted as a pre-cache attempt. If onLoaded is null, a load exception is only logged.
     */
    private fun tryToLoad(onStartLoad: () -> Unit = {}){
        try {
            // An ad already loaded is reported straight away with 0L instead of loading again;
            // that 0L marks it apart from the load timestamps.
            if (rewardedAd?.isReady == true) {
                onLoaded?.onSuccess(0L)
                Timber.d("RewardedVideo - already loaded")
            } else {
                rewardedAd?.loadAd()
                Timber.d("RewardedVideo - request load")
                onStartLoad.invoke()
            }
        } catch (e: Exception) {
            try {
                onLoaded?.onError(e)
            } finally {
                Timber.d("RewardedVideo - request load error ${e.message}")
            }
        }
    }

    /**
     * Example: with preCacheAttemptsPerSession at 2, two load requests are made and later calls
     * only log until resetSession.
     */
    private fun tryToPreCache(){
        if (isReleased) return
        Timber.d("APPLOVIN tryToPreCache")
        if (preCacheAttempts < config.preCacheAttemptsPerSession.get()) {
            Timber.d("APPLOVIN tryToPreCache condition OK")
            tryToLoad{
                preCacheAttempts++
                Timber.d("APPLOVIN tryToPreCache request load ad")
            }
        } else {
            Timber.d("APPLOVIN tryToPreCache condition WRONG")
        }
    }

    /**
     * Posts to the calling thread's looper. The counter values 0, 1 and 2 each schedule one retry
     * after a second; the fourth call resets the count and schedules nothing. A successful load
     * also resets it.
     */
    private fun tryToPreCacheDelayed(){
        if (isReleased) return
        if (failPreCacheAttempts++ < 3) {
            Handler().postDelayed(object: Runnable{
                override fun run() {
                    tryToPreCache()
                    Timber.d("APPLOVIN tryToPreCacheDelayed")
                }
            }, 1000L)
        } else {
            resetOnFailAttempts()
        }
    }

    override val adType: Type
        get() = Type.REWARDED

    /**
     * True between the start of playback and the close of the current request.
     */
    override fun isOnScreen(): Boolean {
        return onShow?.hasValue() == true && onClosed?.hasValue() == false
    }

    override fun init() {
        super.init()
        if (config.isAllow.get()) {
            addDisposable(
                initialized.firstElement()
                    .subscribe(Consumer<Unit> {
                        // Any later requestShow attaches the listener itself; the check below
                        // covers a request already waiting.
                        rewardedAd = MaxRewardedAd.getInstance(config.adUnitId, activity)
                        // A request made before initialization gets the listener and the load it
                        // could not get on the missing ad.
                        if (onLoaded != null) {
                            rewardedAd?.setListener(this)
                            tryToLoad()
                        }
                    })
            )

            // distinctUntilChanged and the positive filter make each reward time reach
            // registerRewardedShown once.
            addDisposable(
                onShownObservable.distinctUntilChanged()
                    .filter { it > 0 }
                    .subscribeOn(Schedulers.io())
                    .subscribe { prefs.registerRewardedShown(it) }
            )
        }
    }

    /**
     * Clearing rewardedShown makes release tear down at once, even in the middle of a show.
     */
    fun forceRelease() {
        rewardedShown = false
        release()
    }

    /**
     * The listener is detached before destroy so no callback reaches this object afterwards;
     * isReleased is set last.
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
            isReleased = true
        }
    }

    /**
     * A released or disallowed instance cancels the request at once instead of starting a flow.
     */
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

    /**
     * Only the per-session pre-cache cap is reset; the failure retry count is separate.
     */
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
            // The impression is reported in finally, so an error while completing onShow does not
            // skip it.
            onImpression(ad.toAppAdInfo())
            Timber.d("APPLOVIN onRewardedVideoStarted")
        }
    }

    override fun onRewardedVideoCompleted(ad: MaxAd) {
        Timber.d("APPLOVIN onRewardedVideoCompleted")
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        Timber.d("APPLOVIN onUserRewarded")
        val now = System.currentTimeMillis()
        onCompleteShown.set(true)
        onShown?.onSuccess(now)
        onShownObservable.onNext(now)
        // When a release is waiting, onClosed is completed at once so the flow ends and the
        // deferred release runs without waiting for onAdHidden.
        if (postponedRelease) onClosed?.onSuccess(true)
    }

    override fun onAdLoaded(ad: MaxAd) {
        onLoaded?.onSuccess(System.currentTimeMillis())
        // A successful load ends the run of consecutive failures.
        resetOnFailAttempts()
        Timber.d("APPLOVIN onRewardedVideoLoadSuccess")
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Timber.d("APPLOVIN onRewardedVideoDisplayed")
    }

    override fun onAdHidden(ad: MaxAd) {
        Timber.d("APPLOVIN onRewardedVideoClosed")
        val skipSuccess = onCompleteShown.get().not()
        // Without a reward, onShown gets 0 so the zip can move on, and onClosed then completes
        // false; after a reward it completes true.
        if (skipSuccess) onShown?.onSuccess(0)
        onClosed?.onSuccess(!skipSuccess)
        // Pre-caches the next ad for a later request.
        tryToPreCache()
    }

    override fun onAdDisplayFailed(ad: MaxAd, errorCode: Int) {
        // The error on onShown ends the active flow through onError.
        onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
        Timber.d("APPLOVIN onRewardedVideoPlaybackError")
    }

    override fun onAdClicked(ad: MaxAd) {
        onClick.onNext(System.currentTimeMillis())
        Timber.d("APPLOVIN onRewardedVideoClicked")
    }

    override fun onAdLoadFailed(adUnitId: String, errorCode: Int) {
        try {
            // A subscribed flow that has not yet got its shown result means a request is waiting.
            // That request is failed, while a failure with no waiting request falls through to the
            // delayed retry.
            val workedInQueue =  onShown?.hasObservers() == true && onShown?.hasValue() == false
            if (workedInQueue) {
                onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
                return
            }
            tryToPreCacheDelayed()
        } finally {
            Timber.d("APPLOVIN onRewardedVideoLoadFailure($errorCode)")
        }
    }
}
