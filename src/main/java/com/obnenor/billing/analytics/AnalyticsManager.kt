/*
 * Sends billing events to several trackers built from one Application and one BillingConfig.
 * Fields initialize in declaration order: facebookTracker first, then appsFlyerTracker, whose
 * construction forces the lazy consent instance. The init block's FirebaseTracker comes next, then
 * revenueCatSetup with that same consent instance. Payment events check config.hasOrderPrefix
 * before they reach AppsFlyerTracker.
 */
package com.obnenor.billing.analytics

import android.annotation.SuppressLint
import android.app.Application
import com.obnenor.billing.client.BillingConfig
import com.obnenor.billing.model.Product
import com.obnenor.core.consent.ConsentManager

public class AnalyticsManager(
    private val application: Application,
    private val config: BillingConfig,
) {

    /**
     * AppsFlyer and RevenueCat gate on this same consent instance.
     */
    private val gdpr by lazy { ConsentManager(application) }
    private val facebookTracker = FacebookEventTracker(application)
    public val appsFlyerTracker = AppsFlyerTracker(application, config, gdpr)

    init {
        FirebaseTracker(application)
    }

    private val revenueCatSetup = RevenueCatSetup(application, config, gdpr)

    @SuppressLint("CheckResult")
    public fun start() {
        // initialize runs before appsFlyerUid is read and passed to configure, so keep this order.
        appsFlyerTracker.initialize()
        revenueCatSetup.configure(appsFlyerTracker.appsFlyerUid)
    }

    /**
     * Syncs purchases again. SubscriptionsManager calls it when the status turns from inactive to
     * active.
     */
    public fun refresh() {
        revenueCatSetup.syncPurchases()
    }

    public fun trackRegistration() {
        facebookTracker.trackRegistration()
        // AppsFlyer payment events are skipped when the config has an order prefix; the Facebook
        // event is always sent.
        if (!config.hasOrderPrefix) {
            appsFlyerTracker.trackFirstPayment()
        }
    }

    public fun trackPurchase(product: Product) {
        if (!config.hasOrderPrefix) {
            appsFlyerTracker.trackPurchase(product)
        }
    }

    /**
     * This call is not gated by hasOrderPrefix, unlike trackPurchase.
     */
    public fun trackInAppPurchase(productId: String) {
        appsFlyerTracker.trackInAppPurchase(productId)
    }

    /**
     * Trial start is reported to Facebook as a zero-value purchase.
     */
    public fun trackTrialStart() {
        facebookTracker.trackFirstPayment()
        appsFlyerTracker.trackTrialStart()
    }
}
