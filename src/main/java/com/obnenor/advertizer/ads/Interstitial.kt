package com.obnenor.advertizer.ads

import android.app.Activity

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.common.AdvertizerPreferences
import com.obnenor.advertizer.common.Configurator
import com.obnenor.advertizer.common.toAppAdInfo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.ads.MaxInterstitialAd

import h.a.a0
import h.a.f0.c_2
import h.a.f0.g_2
import h.a.m0.b
import h.a.m0.d_2
import h.a.p
import h.a.w

import java.util.concurrent.TimeUnit

import l.a.a_2

class Interstitial(
    private val activity: Activity,
    private val config: Configurator.Interstitial,
    private val initialized: p<Unit>,
    private val prefs: AdvertizerPreferences,
    private val type: FullScreenAds.Type,
    requestShowObservable: w<FullScreenAds.Type>,
    impressionListener: ImpressionListener
) : FullScreenAds(requestShowObservable, impressionListener), MaxAdListener {

    override val adType: Type
        get() = type

    private var onLoaded: d_2<Long>? = null
    private var onShow: d_2<Long>? = null
    private var onShown: d_2<Long>? = null
    private var onClosed: d_2<Boolean>? = null
    private val onShownObservable = b.e<Long>()

    var mInterstitial: MaxInterstitialAd? = null


    init {

        init()
    }

    override fun init() {
        super.init()
        if (config.isAllow.get()) {

            //when initialized - create the ad instance and listen to it
            addDisposable(
                initialized.firstElement().d(
                    g_2 {
                        mInterstitial = MaxInterstitialAd(config.adUnitId, activity)
                        mInterstitial?.setListener(this)
                    }
                )
            )
            // Only positive shown times reach prefs, and a repeated timestamp is recorded once.
            // The 0L written by resetSession goes to prefs directly because this filter would drop
            // it.
            addDisposable(
                onShownObservable
                    .distinctUntilChanged()
                    .filter { it > 0 }
                    .subscribeOn(h.a.l0.a_2.c())
                    .subscribe { shownTime ->
                        prefs.registerInterstitialShown(
                            shownTime
                        )
                    }
            )
        }
    }

    /**
     * force skips the isAllowPreCache check. tryToLoad passes true so a show request still loads
     * when pre-caching is off. onAdHidden and onError use the setting.
     */
    private fun preCache(force: Boolean = false) {
        if(force || config.isAllowPreCache.get()) {
            if (mInterstitial != null) {
                mInterstitial?.loadAd()
                a_2.a("APPLOVIN preCache")
            } else a_2.a("APPLOVIN preCache Failed, mInterstitial IS NULL")
        }else a_2.a("APPLOVIN preCache Failed, PreCache disabled")
    }

    // Each step waits for its subject: loaded -> show -> shown -> closed
    private fun startInterstitialFlow(request: RequestCallback) {
        // Fresh emitters for every flow. disposeRequest nulls them, so listener callbacks arriving
        // outside a flow are dropped by the ?. calls.
        onLoaded = d_2.F()
        onShow = d_2.F()
        onShown = d_2.F()
        onClosed = d_2.F()
        initialized.firstElement()
            .h()
            .h(
                g_2<Unit> {
                    tryToLoad()
                    a_2.a("INSHOW: initialized($it)")
                }
            )
            .D(
                onLoaded!!,
                c_2<Unit, Long, Long> { _, t2 -> t2 }
            )
            .p(h.a.d0.b.a_2.a())
            .h(
                g_2<Long> {
                    a_2.a("INSHOW: onLoaded($it)")
                    // The first argument is true only for 0L, which tryToLoad sends when the ad is
                    // already ready. onAdLoaded sends the current time instead. Only non-precache
                    // requests get a ShowCallback.
                    request.onReady(
                        it?.equals(0L) ?: false,
                        if (!request.isPreCache) {
                            this.ShowCallback()
                        } else null
                    )
                    // A negative value fails the flow, but only after onReady has already run.
                    if (it < 0) throw Advertizer.UnknownException()
                    a_2.a("INSHOW: request show")
                }
            )
            .v(
                request.timeOutSec ?: config.loadTimeOutSec.get(),
                TimeUnit.SECONDS//timeout
            )
            .D(onShow!!,
                c_2<Long, Long, Long> { first, _ -> first }
            )
            .h(
                g_2<Long> {
                    a_2.a("INSHOW: request.onStartShow($it)")
                    request.onStartShow() // onStartShow
                }
            )
            .D(
                onShown!!,
                c_2<Long, Long, Long> { _, second -> second }
            )
            .h(
                g_2<Long> {
                    // onCompleteShown is skipped unless the shown time is positive.
                    if (it > 0) {
                        a_2.a("INSHOW: request.onCompleteShown($it)")
                        request.onCompleteShown()
                    }
                }
            )
            .D(
                onClosed!!,
                c_2<Long, Boolean, Boolean> { _, z -> z }
            )
            .h(
                g_2<Boolean> {
                    a_2.a("INSHOW: request.onClosed($it)")
                    request.onClosed(it)
                }
            )
            .g(
                h.a.f0.a_2 {
                    a_2.a("INSHOW: doOnDispose")
                }
            )
            .u(h.a.d0.b.a_2.a())
            .p(h.a.d0.b.a_2.a())
            .a(object : a0<Boolean> {
                override fun onError(e: Throwable) {
                    // Dispose this flow before reporting, then reload if pre-caching is allowed.
                    flowDisposable?.dispose()
                    request.onError(Advertizer.Error.fromThrowable(e))
                    preCache()
                    a_2.a("INSHOW: onError ${e.message}")
                }

                override fun onSubscribe(d: h.a.e0.b) {
                    if (!request.isPreCache) {
                        // Pre-cache requests load without announcing a full-screen show.
                        // flowDisposable is kept so onError can dispose the flow.
                        notifyFullScreenShowRequest()
                    }
                    flowDisposable = d
                    request.onAddToQueue()
                    a_2.a("INSHOW: onSubscribe")
                }

                override fun onSuccess(result: Boolean) {
                    a_2.a("INSHOW: onSuccess")
                }

            })

    }

    private fun tryToLoad() {
        try {
            // A ready ad emits 0L right away rather than reloading. That 0L marks it apart from
            // the load timestamps.
            if (mInterstitial?.isReady == true) {
                onLoaded?.onSuccess(0L)
                a_2.a("Interstitial - already loaded")
            } else {

                //start or run load
                preCache(true)
                a_2.a("Interstitial - request load")
            }

        } catch (e: Exception) {
            // The finally keeps the log line even if onLoaded?.onError itself throws.
            try {
                onLoaded?.onError(e)
            } finally {
                a_2.a("Interstitial - request load error ${e.message}")
            }
        }
    }

    // Handed to the request so it can show the loaded ad
    private inner class ShowCallback : ShowHandler {
        override fun showAd(): Boolean {
            // Returns false and shows nothing while the ad is not ready.
            if(mInterstitial?.isReady == true){
                mInterstitial?.showAd()
                return true
            }
            return false
        }

        override fun goBackground() {
            // Going to the background makes the same show attempt and ignores its result.
            showAd()
        }
    }

    override fun disposeRequest() {
        onLoaded = null
        onShow = null
        onShown = null
        onClosed = null
        super.disposeRequest()
    }

    override fun requestShow(request: RequestCallback) {
        super.requestShow(request)
        when {
            // super.requestShow runs even when ads are disabled, then the request is cancelled
            // without starting a flow.
            !config.isAllow.get() -> request.onCanceled(Advertizer.CancelCause.ADS_DISABLED)
            else -> startInterstitialFlow(request)
        }
    }

    override fun isOnScreen(): Boolean {
        return (onShow?.H() == true) && (onClosed?.H() == false)
    }

    override fun release() {
        mInterstitial?.setListener(null)
        mInterstitial?.destroy()
        onShownObservable.onComplete()
        cancel(Advertizer.CancelCause.MANUAL)
        super.release()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        onLoaded?.onSuccess(System.currentTimeMillis())
        a_2.a("APPLOVIN onInterstitialLoaded")
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // The count rises before any emitter is signalled, even if one throws.
        prefs.interstitialShowCount.incrementAndGet()
        try {
            // onShow and onShown each read the clock separately. The catch lets the impression in
            // finally always be reported.
            onShow?.onSuccess(System.currentTimeMillis())
            val time = System.currentTimeMillis()
            onShown?.onSuccess(time)
            onShownObservable.onNext(time)
        }catch (e: Exception){
            e.printStackTrace()
        }finally {
            onImpression(ad.toAppAdInfo())
            a_2.a("APPLOVIN onInterstitialShown")
        }

    }

    override fun onAdHidden(ad: MaxAd) {
        // Closing always reports true, then reloads for the next show if pre-caching is allowed.
        onClosed?.onSuccess(true)
        preCache()
        a_2.a("APPLOVIN onInterstitialDismissed")
    }

    override fun onAdClicked(ad: MaxAd) {
        onClick.onNext(System.currentTimeMillis())
        a_2.a("APPLOVIN onInterstitialClicked")
    }

    override fun onAdLoadFailed(adUnitId: String, errorCode: Int) {
        try {
            if ((onShown?.G() == true && onShown?.H() == false) == true) {
                onShown?.onError(Advertizer.Error.fromErrorCode(errorCode))
            }

        }finally {
            a_2.a("APPLOVIN onInterstitialFailed ($errorCode)")
        }
    }

    /**
     * Display failures are only logged here.
     */
    override fun onAdDisplayFailed(ad: MaxAd, errorCode: Int) {
        a_2.a("APPLOVIN onAdDisplayFailed $errorCode")
    }

    override fun resetSession() {
        // Zeroes both the last shown time and the show count.
        prefs.registerInterstitialShown(0L)
        prefs.interstitialShowCount.set(0)
    }
}
