/*
 * Wraps CampaignManager behind small named methods that the game calls to report clicks,
 * impressions, purchases, sessions and subscriptions. Each method forwards straight to one manager
 * call with no state of its own. Several methods reach the same call: the banner, interstitial,
 * rate-review and rewarded-video helpers are fixed-type forms of logClick.
 */
package com.obnenor.merge.campaigns

import com.obnenor.gandalf.CampaignManager
import com.obnenor.gandalf.analytics.model.AdsImpressionFailReason
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.analytics.model.StoreProduct

class CampaignTracker(
    private val gandalf: CampaignManager
) {

    fun trackAppLaunch() {
        gandalf.flushAnalytics()
    }

    fun logBannerClick() {
        gandalf.onCampaignClick(CampaignType.BANNER)
    }

    fun logClick(campaignType: CampaignType) {
        gandalf.onCampaignClick(campaignType)
    }

    fun logPurchase(productId: String, price: Double, currency: String) {
        // The price is passed on as a String here. logRevenue passes the same kind of value as a
        // Double.
        gandalf.trackPurchase(productId, price.toString(), currency)
    }

    /**
     * Params default to null, so an impression can be sent with no extra data.
     */
    fun track(campaignType: CampaignType, params: Map<String, Any>? = null) {
        gandalf.trackImpression(campaignType, params)
    }

    fun logImpressionFailed(type: CampaignType, reason: AdsImpressionFailReason) {
        // Only the reason's value is sent, not the reason object.
        gandalf.trackImpressionFail(type, reason = reason.value)
    }

    fun logRevenue(productId: String, price: Double, currency: String) {
        gandalf.trackInAppPurchase(productId, price, currency)
    }

    fun logInterstitialClick() {
        gandalf.onCampaignClick(CampaignType.INTERSTITIAL)
    }

    fun logProductEvent(type: CampaignType, product: String) {
        // This uses trackCampaignClick, which takes a product id, unlike the onCampaignClick used
        // by the other click methods.
        gandalf.trackCampaignClick(type, product)
    }

    fun logRateReviewClick() {
        gandalf.onCampaignClick(CampaignType.RATE_REVIEW)
    }

    fun logRewardedVideoClick() {
        gandalf.onCampaignClick(CampaignType.REWARDED_VIDEO)
    }

    fun startSession() {
        gandalf.startAnalyticsSession()
    }

    fun stopSession() {
        gandalf.stopAnalyticsSession()
    }

    /**
     * The caller decides isTrial. CampaignInitializer passes the purchase's trial flag.
     */
    fun logSubscription(isTrial: Boolean, product: StoreProduct) {
        // The product id, price and currency come from the StoreProduct, so the caller only
        // supplies the trial flag.
        gandalf.trackSubscriptionActivation(
            isTrial,
            productId = product.id,
            price = product.price,
            currency = product.currency
        )
    }
}
