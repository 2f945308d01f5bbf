/*
 * Shows a MAX banner inside a host container. setBannerContainer builds a fresh MaxAdView and adds
 * it to the container. show waits for the first initialized signal and then, on the main thread
 * and only if config.isAllow is set, sizes the view, loads an ad and starts auto refresh. hide
 * collapses the view and stops refresh. Ad callbacks are forwarded to an optional AppAdListener,
 * and release tears everything down.
 */
package com.obnenor.advertizer.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.R
import com.obnenor.advertizer.common.AppAdListener
import com.obnenor.advertizer.common.Configurator
import com.obnenor.advertizer.common.toAppAdInfo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import timber.log.Timber

class Banner(
    private val activity: Activity,
    private val config: Configurator.Banner,
    private val initialized: Observable<Unit>,
    impressionListener: ImpressionListener,
) : BaseAds(impressionListener), MaxAdViewAdListener {

    private var appAdListener: AppAdListener? = null
    /**
     * Stays null until setBannerContainer runs, so show and hide do nothing before then.
     */
    private var maxAdView: MaxAdView? = null

    /**
     * The single pending wait for the init signal; each show call replaces it.
     */
    private var showDisposable: Disposable? = null

    @MainThread
    private fun attachAdView(adViewContainer: ViewGroup) {

        // Destroying the earlier view and clearing the container means repeated calls leave
        // exactly one ad view, though any other children of the container are removed too.
        maxAdView?.destroy()
        adViewContainer.removeAllViews()

        maxAdView = MaxAdView(config.adUnitId, activity).apply {
            // Registering this Banner routes the MAX callbacks to the overrides below.
            setListener(this@Banner)
        }

        adViewContainer.addView(maxAdView)
    }

    @MainThread
    private fun hideAdView() {
        maxAdView?.apply {
            // A zero height combined with GONE frees the slot in the layout, and stopping refresh
            // stops the hidden view from reloading.
            layoutParams = layoutParams.apply {
                height = 0
            }
            visibility = View.GONE
            stopAutoRefresh()
        }
    }

    @MainThread
    private fun showAdView() {
        maxAdView?.apply {
            layoutParams = layoutParams.apply {
                // Restores the size that hideAdView zeroed: the banner_height dimension for
                // height, and full width.
                height =
                    resources.getDimensionPixelSize(R.dimen.banner_height)
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            visibility = View.VISIBLE
            Timber.d("loadAd")
            loadAd()
            startAutoRefresh()
        }
    }

    override fun init() {

    }

    override fun resetSession() {

    }

    fun hide() {
        hideAdView()
    }

    /**
     * Each callback forwards only when a listener is set; the ?: Unit keeps these expression
     * bodies returning Unit when it is null.
     */
    override fun onAdClicked(ad: MaxAd) =
        appAdListener?.onAdClicked(ad.toAppAdInfo()) ?: Unit

    override fun onAdDisplayFailed(ad: MaxAd, errorCode: Int) =
        appAdListener?.onAdDisplayFailed(
            ad.toAppAdInfo(), Advertizer.Error.mapErrorCode(errorCode)
        ) ?: Unit

    override fun onAdCollapsed(ad: MaxAd) = Unit

    override fun onAdDisplayed(ad: MaxAd) = appAdListener?.onAdDisplayed(ad.toAppAdInfo()) ?: Unit

    override fun onAdExpanded(ad: MaxAd) = Unit

    override fun onAdHidden(ad: MaxAd) = appAdListener?.onAdHidden(ad.toAppAdInfo()) ?: Unit

    override fun onAdLoadFailed(adUnitId: String, errorCode: Int) =
        appAdListener?.onAdLoadFailed(
            adUnitId, Advertizer.Error.mapErrorCode(errorCode)
        ) ?: Unit

    /**
     * The impression is reported on load through BaseAds, even when no AppAdListener is set.
     */
    override fun onAdLoaded(ad: MaxAd) = ad.toAppAdInfo().run {
        appAdListener?.onAdLoaded(this)
        onImpression(this)
    }

    @MainThread
    override fun release() {
        // A show still waiting for the init signal is dropped with the banner.
        showDisposable?.dispose()
        // hide stops auto refresh, and clearing the listener before destroy keeps late callbacks
        // from reaching this object.
        hide()
        maxAdView?.run {
            setListener(null)
            destroy()
        }
        releaseAppAdListener()
        // Disposes the base composite of subscriptions.
        super.release()
    }

    fun releaseAppAdListener() {
        appAdListener = null
    }

    fun setAppAdListener(listener: AppAdListener) {
        appAdListener = listener
    }

    fun setBannerContainer(adViewContainer: ViewGroup) {
        attachAdView(adViewContainer)
    }

    fun show() {
        // Repeated calls before init therefore leave only one pending show.
        showDisposable?.dispose()

        // take(1) uses only the first init signal, so each call triggers showAdView at most once,
        // and observeOn satisfies showAdView's main-thread requirement.
        showDisposable = initialized.take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Unit> {
                override fun accept(t: Unit?) {
                    // isAllow is read when the signal arrives rather than when show is called; if
                    // it is false, the view keeps its current state.
                    if (config.isAllow.get()) {
                        showAdView()
                    }
                }
            })
    }
}
