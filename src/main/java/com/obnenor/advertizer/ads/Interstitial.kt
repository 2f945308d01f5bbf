/*
 * Wraps an AppLovin MAX interstitial ad and runs each show request as a single Rx chain. The chain
 * moves through loaded, show, shown and closed stages, each fed by its own SingleSubject. The MAX
 * listener callbacks at the bottom complete or fail those subjects, and that moves the chain to
 * the next stage or into its error handler. The subjects are rebuilt per request and cleared in
 * disposeRequest. The ad instance only exists after `initialized` first emits, so loading before
 * that point is a no-op.
 */
package com.obnenor.advertizer.ads

import android.app.Activity

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.common.AdvertizerPreferences
import com.obnenor.advertizer.common.Configurator
import com.obnenor.advertizer.common.toAppAdInfo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.ads.MaxInterstitialAd

import io.reactivex.SingleObserver
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class Interstitial(
    private val activity: Activity,
    private val config: Configurator.Interstitial,
    private val initialized: Observable<Unit>,
    private val prefs: AdvertizerPreferences,
    private val type: FullScreenAds.Type,
    requestShowObservable: Observer<FullScreenAds.Type>,
    impressionListener: ImpressionListener
) : FullScreenAds(requestShowObservable, impressionListener), MaxAdListener {

    override val adType: Type
        get() = type

    /**
     * Per-request stage subjects; a SingleSubject keeps only its first result, so repeated
     * listener callbacks within one request have no further effect.
     */
    private var onLoaded: SingleSubject<Long>? = null
    private var onShow: SingleSubject<Long>? = null
    private var onShown: SingleSubject<Long>? = null
    private var onClosed: SingleSubject<Boolean>? = null
    /**
     * Outlives requests: it feeds show times to prefs until release completes it.
     */
    private val onShownObservable = PublishSubject.create<Long>()

    var mInterstitial: MaxInterstitialAd? = null


    /**
     * Runs from the constructor; the subjects above are declared first, so they already exist when
     * init() subscribes to them.
     */
    init {

        init()
    }

    override fun init() {
        super.init()
        if (config.isAllow.get()) {

            //when initialized - create the ad instance and listen to it
            addDisposable(
                initialized.firstElement().subscribe(
                    Consumer {
                        mInterstitial = MaxInterstitialAd(config.adUnitId, activity)
                        mInterstitial?.setListener(this)
                    }
                )
            )
            // Only positive, changed times are recorded, so a 0 or a repeated value never reaches
            // prefs.
            addDisposable(
                onShownObservable
                    .distinctUntilChanged()
                    .filter { it > 0 }
                    .subscribeOn(Schedulers.io())
                    .subscribe { shownTime ->
                        prefs.registerInterstitialShown(
                            shownTime
                        )
                    }
            )
        }
    }

    /**
     * With force, the isAllowPreCache setting is skipped; the load result arrives later through
     * onAdLoaded or onAdLoadFailed.
     */
    private fun preCache(force: Boolean = false) {
        if(force || config.isAllowPreCache.get()) {
            if (mInterstitial != null) {
                mInterstitial?.loadAd()
                Timber.d("APPLOVIN preCache")
            } else Timber.d("APPLOVIN preCache Failed, mInterstitial IS NULL")
        }else Timber.d("APPLOVIN preCache Failed, PreCache disabled")
    }

    // Each step waits for its subject: loaded -> show -> shown -> closed
    private fun startInterstitialFlow(request: RequestCallback) {
        // Fresh subjects for every request, so events from an earlier request cannot complete this
        // one.
        onLoaded = SingleSubject.create()
        onShow = SingleSubject.create()
        onShown = SingleSubject.create()
        onClosed = SingleSubject.create()
        // zipWith subscribes to every subject as soon as the chain is subscribed, so listener
        // callbacks are captured even if they arrive before their stage is reached.
        initialized.firstElement()
            .toSingle()
            .doOnSuccess(
                Consumer<Unit> {
                    // Loading starts only once the SDK is initialized, after the ad instance has
                    // been created.
                    tryToLoad()
                    Timber.d("INSHOW: initialized($it)")
                }
            )
            .zipWith(
                onLoaded!!,
                BiFunction<Unit, Long, Long> { _, loadedTime -> loadedTime }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(
                Consumer<Long> {
                    Timber.d("INSHOW: onLoaded($it)")
                    // First argument is true only when tryToLoad found the ad already ready and
                    // emitted 0L; a real load emits the current time instead. Pre-cache requests
                    // get no ShowCallback.
                    request.onReady(
                        it?.equals(0L) ?: false,
                        if (!request.isPreCache) {
                            this.ShowCallback()
                        } else null
                    )
                    // Any negative load value sends the flow to onError instead of waiting for a
                    // show.
                    if (it < 0) throw Advertizer.UnknownException()
                    Timber.d("INSHOW: request show")
                }
            )
            .timeout(
                request.timeOutSec ?: config.loadTimeOutSec.get().toLong(),
                TimeUnit.SECONDS//timeout
            )
            .zipWith(onShow!!,
                BiFunction<Long, Long, Long> { first, _ -> first }
            )
            .doOnSuccess(
                Consumer<Long> {
                    Timber.d("INSHOW: request.onStartShow($it)")
                    request.onStartShow() // onStartShow
                }
            )
            .zipWith(
                onShown!!,
                BiFunction<Long, Long, Long> { _, second -> second }
            )
            .doOnSuccess(
                Consumer<Long> {
                    // The display callback always emits the current time, which is positive.
                    if (it > 0) {
                        Timber.d("INSHOW: request.onCompleteShown($it)")
                        request.onCompleteShown()
                    }
                }
            )
            .zipWith(
                onClosed!!,
                BiFunction<Long, Boolean, Boolean> { _, closed -> closed }
            )
            .doOnSuccess(
                Consumer<Boolean> {
                    Timber.d("INSHOW: request.onClosed($it)")
                    request.onClosed(it)
                }
            )
            .doOnDispose(
                Action {
                    Timber.d("INSHOW: doOnDispose")
                }
            )
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Boolean> {
                // Failures from load, timeout, display or the subjects all arrive here. preCache
                // is not forced, so it only reloads when pre-caching is allowed.
                override fun onError(e: Throwable) {
                    flowDisposable?.dispose()
                    request.onError(Advertizer.Error.fromThrowable(e))
                    preCache()
                    Timber.d("INSHOW: onError ${e.message}")
                }

                override fun onSubscribe(d: Disposable) {
                    if (!request.isPreCache) {
                        // Only real show requests notify the shared observer; pre-cache requests
                        // are queued silently.
                        notifyFullScreenShowRequest()
                    }
                    flowDisposable = d
                    request.onAddToQueue()
                    Timber.d("INSHOW: onSubscribe")
                }

                override fun onSuccess(result: Boolean) {
                    Timber.d("INSHOW: onSuccess")
                }

            })

    }

    private fun tryToLoad() {
        try {
            // An ad that is already loaded skips the network and completes the load stage at once
            // with 0L.
            if (mInterstitial?.isReady == true) {
                onLoaded?.onSuccess(0L)
                Timber.d("Interstitial - already loaded")
            } else {

                //start or run load
                preCache(true)
                Timber.d("Interstitial - request load")
            }

        } catch (e: Exception) {
            try {
                // Synchronous SDK errors fail the load stage, which routes the request to onError.
                onLoaded?.onError(e)
            } finally {
                Timber.d("Interstitial - request load error ${e.message}")
            }
        }
    }

    // Handed to the request so it can show the loaded ad
    private inner class ShowCallback : ShowHandler {
        override fun showAd(): Boolean {
            // Returns false without showing when no ad is loaded, leaving the caller to decide.
            if(mInterstitial?.isReady == true){
                mInterstitial?.showAd()
                return true
            }
            return false
        }

        override fun goBackground() {
            showAd()
        }
    }

    override fun disposeRequest() {
        // After this, late listener callbacks find null subjects and do nothing.
        onLoaded = null
        onShow = null
        onShown = null
        onClosed = null
        super.disposeRequest()
    }

    override fun requestShow(request: RequestCallback) {
        super.requestShow(request)
        when {
            // With ads disabled, the request is canceled and no flow starts.
            !config.isAllow.get() -> request.onCanceled(Advertizer.CancelCause.ADS_DISABLED)
            else -> startInterstitialFlow(request)
        }
    }

    override fun isOnScreen(): Boolean {
        // True between onAdDisplayed and onAdHidden. When no request exists, the null subjects
        // make this false.
        return (onShow?.hasValue() == true) && (onClosed?.hasValue() == false)
    }

    /**
     * Detaching the listener first keeps the destroyed ad from calling back into this object.
     */
    override fun release() {
        mInterstitial?.setListener(null)
        mInterstitial?.destroy()
        onShownObservable.onComplete()
        cancel(Advertizer.CancelCause.MANUAL)
        super.release()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        onLoaded?.onSuccess(System.currentTimeMillis())
        Timber.d("APPLOVIN onInterstitialLoaded")
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // The count is incremented even when no request is active.
        prefs.interstitialShowCount.incrementAndGet()
        try {
            onShow?.onSuccess(System.currentTimeMillis())
            val time = System.currentTimeMillis()
            // Both stages get a time, so the flow passes through start-show and complete-shown
            // together.
            onShown?.onSuccess(time)
            onShownObservable.onNext(time)
        }catch (e: Exception){
            e.printStackTrace()
        }finally {
            // Placed in finally so the impression is still reported if a subject throws.
            onImpression(ad.toAppAdInfo())
            Timber.d("APPLOVIN onInterstitialShown")
        }

    }

    override fun onAdHidden(ad: MaxAd) {
        onClosed?.onSuccess(true)
        // Reloads for the next request only when pre-caching is allowed.
        preCache()
        Timber.d("APPLOVIN onInterstitialDismissed")
    }

    override fun onAdClicked(ad: MaxAd) {
        onClick.onNext(System.currentTimeMillis())
        Timber.d("APPLOVIN onInterstitialClicked")
    }

    override fun onAdLoadFailed(adUnitId: String, errorCode: Int) {
        try {
            // Fails the request only while a flow is subscribed and nothing has been shown yet;
            // the error travels through the zip to onError.
            if (onShown?.hasObservers() == true && onShown?.hasValue() == false) {
                onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
            }

        }finally {
            Timber.d("APPLOVIN onInterstitialFailed ($errorCode)")
        }
    }

    /**
     * A display failure ends the current request through onShown.
     */
    override fun onAdDisplayFailed(ad: MaxAd, errorCode: Int) {
        // Unlike a load failure, there is no guard here.
        onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
        Timber.d("APPLOVIN onAdDisplayFailed $errorCode")
    }

    override fun resetSession() {
        // Writes directly to prefs, skipping the positive-only filter used for real shows.
        prefs.registerInterstitialShown(0L)
        prefs.interstitialShowCount.set(0)
    }
}
