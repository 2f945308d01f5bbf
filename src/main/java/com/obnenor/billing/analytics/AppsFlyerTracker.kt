/*
 * Sets up AppsFlyer attribution and ad-revenue reporting from a BillingConfig, then sends purchase
 * and trial events. initialize() registers the config's conversion listener on a hub and
 * initialises the SDK. It then enables the AppLovin ad-revenue wrapper and starts tracking, either
 * at once or after the ConsentManager first reports consent. Every other method calls the
 * AppsFlyerLib singleton with the application context.
 */
package com.obnenor.billing.analytics

import android.annotation.SuppressLint
import android.app.Application
import com.obnenor.billing.analytics.conversion.ConversionListenerHub
import com.obnenor.billing.client.BillingConfig
import com.obnenor.billing.model.Product
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.session.SessionTracker
import com.appsflyer.AppsFlyerLib
import com.appsflyer.adrevenue.AppsFlyerAdRevenue
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdRevenueWrapperType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

public class AppsFlyerTracker(
    private val application: Application,
    private val config: BillingConfig,
    private val gdpr: ConsentManager,
) {

    /**
     * Hub passed to the SDK as its conversion listener; initialize() adds the config's own
     * listener to it.
     */
    private val conversionListener = ConversionListenerHub()

    @SuppressLint("CheckResult")
    public fun initialize() {
        config.conversionListener?.also { conversionListener.addListener(it) }
        val af = AppsFlyerLib.getInstance()
            .init(config.appsFlyerDevKey, conversionListener, application)

        af.setDebugLog(config.debugMode || config.autoConnect)
        // userId is sent as the customer user id; nothing is set when it is null.
        config.userId?.also { af.setCustomerUserId(it) }
        val builder = AppsFlyerAdRevenue.Builder(application)
        builder.addNetworks(AppsFlyerAdRevenueWrapperType.APPLOVIN)
        AppsFlyerAdRevenue.initialize(builder.build())

        // Outside the Google store, OAID, IMEI and Android ID collection is switched on, and the
        // install is marked with an out-of-store source.
        if (!config.isGoogleStore) {
            val instance = AppsFlyerLib.getInstance()
            instance.setCollectOaid(true)
            instance.setCollectIMEI(true)
            instance.setCollectAndroidID(true)
            instance.setOutOfStore("Huawei")
        }

        // When consent is missing, the subscription waits for the first true from granted. take(1)
        // makes tracking start only once. onNext runs on the main thread so it can read the
        // current activity, and falls back to the application when there is none.
        if (gdpr.isGranted()) {
            AppsFlyerLib.getInstance().startTracking(application)
        } else {
            // Start tracking once consent has been granted
            gdpr.granted
                .filter { it }
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    val activity = SessionTracker.getCurrentActivity()
                    AppsFlyerLib.getInstance().startTracking(activity ?: application)
                    if (activity == null) Timber.w("Resumed activity is null. Application context has passed to AppsFlyerLib.")
                })
        }
    }

    /**
     * Returns an empty string when the SDK returns null.
     */
    public val appsFlyerUid: String get() = AppsFlyerLib.getInstance().getAppsFlyerUID(application) ?: ""

    public fun trackFirstPayment() {
        AppsFlyerLib.getInstance().trackEvent(application, "First Payment", emptyMap())
    }

    public fun trackPurchase(product: Product) {
        val params = hashMapOf<String, Any>()
        // Converts micros to currency units, so a priceMicros of 4990000 becomes 4.99 as
        // af_revenue.
        params["af_revenue"] = (product.priceMicros.toDouble() / 1000000)
        params["af_currency"] = product.currency
        params["af_content_id"] = product.id
        AppsFlyerLib.getInstance().trackEvent(application, "af_purchase", params)
    }

    public fun trackInAppPurchase(productId: String) {
        val params = hashMapOf<String, Any>()
        params["Product ID"] = productId
        AppsFlyerLib.getInstance().trackEvent(application, "Inapp Purchase Made", params)
    }

    public fun trackTrialStart() {
        AppsFlyerLib.getInstance().trackEvent(application, "Start Trial", emptyMap())
    }

    public fun updateUninstallToken(token: String?) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(application, token)
    }
}
