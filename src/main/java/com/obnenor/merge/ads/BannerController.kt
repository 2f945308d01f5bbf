/*
 * Shows or hides a banner ad in a fragment's bannerContainer, driven by combining the ads-allowed
 * stream with banner campaign events. bind stores the fragment and its container, subscribes on
 * the main thread and asks the campaigns manager to present the banner campaign. unbind clears the
 * fragment, disposes the subscription and releases the banner. Banner clicks and load or display
 * failures are logged to the campaign tracker. The fragment, container and subscription are shared
 * state between these calls, so bind must come before unbind.
 */
package com.obnenor.merge.ads

import android.view.View
import android.view.ViewGroup
import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.common.AppAdInfo
import com.obnenor.advertizer.common.AppAdListener
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.R
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.base.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy

class BannerController(
    private val adsController: AdsController,
    private val campaignsManager: CampaignsManager,
    private val gandalfAnalytics: CampaignTracker
) {
    /**
     * Set by bind; unbind disposes it.
     */
    private var subscription: Disposable? = null

    private var bannerContainer: ViewGroup? = null

    private var fragment: BaseFragment? = null

    /**
     * Releases the banner, empties the container's views and drops the container reference.
     */
    private fun releaseBanner() {
        adsController.banner?.release()
        bannerContainer?.removeAllViews()
        bannerContainer = null
    }

    /**
     * Calls hide only while a container is bound.
     */
    private fun hideBanner() {
        bannerContainer?.let {
            adsController.banner?.hide()
        }
    }

    private fun isBannerVisible() = bannerContainer?.visibility == View.VISIBLE

    /**
     * Returns when unbound or already visible; visibility is set only after this returns, so a
     * repeated true while the container is visible attaches no new listener.
     */
    private fun showBanner() {
        if (fragment == null || isBannerVisible()) {
            return
        }
        bannerContainer?.let {
            adsController.banner?.setBannerContainer(it)
            adsController.banner?.setAppAdListener(object : AppAdListener {
                override fun onAdLoaded(appAd: AppAdInfo) {

                }

                override fun onAdHidden(appAd: AppAdInfo) {

                }

                override fun onAdDisplayed(appAd: AppAdInfo) {

                }

                override fun onAdClicked(appAd: AppAdInfo) {
                    gandalfAnalytics.logBannerClick()
                }

                override fun onAdLoadFailed(adUnitId: String, error: Advertizer.Error) {
                    gandalfAnalytics.logImpressionFailed(CampaignType.BANNER, errorToFailReason(error))
                }

                override fun onAdDisplayFailed(appAd: AppAdInfo, error: Advertizer.Error) {
                    gandalfAnalytics.logImpressionFailed(CampaignType.BANNER, errorToFailReason(error))
                }
            })
        }
        adsController.banner?.show()
    }

    fun bind(fragment: BaseFragment) {
        this.fragment = fragment
        // The !! throws if the fragment has no view yet, so bind has to run after the view is
        // created.
        this.bannerContainer = fragment.view!!.findViewById<ViewGroup>(R.id.bannerContainer)
        // combineLatest emits only once both streams have emitted at least once, then again on
        // each new value from either.
        subscription = Observable.combineLatest(
            adsController.observeIsAdsAllowed(),
            campaignsManager.observeBannerEvents(),
            AdsAllowedCombiner()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                if (it) {
                    showBanner()
                    bannerContainer?.visibility = View.VISIBLE
                } else {
                    // The container is set to GONE so it takes no layout space while hidden.
                    hideBanner()
                    bannerContainer?.visibility = View.GONE
                }
            })

        // Requested after subscribing, so banner events caused by this call reach the
        // subscription.
        campaignsManager.presentCampaign(CampaignEvent.BANNER)
    }

    fun unbind() {
        fragment = null
        subscription?.dispose()
        releaseBanner()
        bannerContainer = null
    }

    // Re-emits the latest ads permission whenever a banner event arrives.
    private class AdsAllowedCombiner : BiFunction<Boolean, Unit, Boolean> {
        override fun apply(t1: Boolean, t2: Unit) = t1
    }
}
