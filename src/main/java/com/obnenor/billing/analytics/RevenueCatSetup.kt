/*
 * Configures RevenueCat for Google-store builds only; for other stores every call here does
 * nothing. Device identifiers and the AppsFlyer UID are attached at once if consent is granted.
 * Otherwise they are attached in a whenGranted callback, which also syncs purchases.
 */
package com.obnenor.billing.analytics

import android.app.Application
import com.obnenor.billing.client.BillingConfig
import com.obnenor.billing.client.StoreType
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.consent.whenGranted
import com.revenuecat.purchases.Purchases

public class RevenueCatSetup(
    private val application: Application,
    private val config: BillingConfig,
    private val gdpr: ConsentManager,
) {

    public fun configure(appsFlyerUid: String) {
        if (config.store == StoreType.Google) {
            if (config.debugMode) {
                Purchases.debugLogsEnabled = true
            }
            // configure must come before any use of sharedInstance below and in syncPurchases.
            Purchases.configure(application, config.publicKey, config.userId, true)
            if (gdpr.isGranted()) {
                Purchases.sharedInstance.collectDeviceIdentifiers()
                Purchases.sharedInstance.setAppsflyerID(appsFlyerUid)
            } else {
                gdpr.whenGranted {
                    Purchases.sharedInstance.collectDeviceIdentifiers()
                    Purchases.sharedInstance.setAppsflyerID(appsFlyerUid)
                    Purchases.sharedInstance.syncPurchases()
                }
            }
        }
    }

    /**
     * Does nothing before consent or outside the Google store, and relies on configure() having
     * already set up the shared instance.
     */
    public fun syncPurchases() {
        if (config.store == StoreType.Google && gdpr.isGranted()) {
            Purchases.sharedInstance.syncPurchases()
        }
    }
}
