/*
 * Process-wide entry point. initialize builds the config, the engine, analytics, and the
 * subscription and in-app managers once, then ties their start and stop to the foreground changes
 * reported by SessionTracker. Product lookups run on the main thread and deliver results through
 * callbacks; queryProductsWithType merges a consumable query with a non-consumable fallback into
 * one ProductsResult. The lateinit members must be set by initialize before any other call, or
 * using them throws.
 */
package com.obnenor.billing.client

import android.annotation.SuppressLint
import android.app.Application
import androidx.annotation.MainThread
import com.obnenor.billing.analytics.AnalyticsManager
import com.obnenor.billing.model.BillingPreferences
import com.obnenor.billing.model.ProductType
import com.obnenor.billing.model.ProductsResult
import com.obnenor.billing.util.runOnMainThread
import com.obnenor.core.session.SessionTracker
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy

object BillingManager {

    /**
     * True restarts the engine, rechecks subscriptions and reloads in-app purchases; false stops
     * the engine, releases subscriptions and pauses in-apps.
     */
    private object ActiveStateObserver : Consumer<Boolean> {
        override fun accept(isActive: Boolean) {
            if (isActive) {
                BillingManager.startServices()
            } else {
                BillingManager.stopServices()
            }
        }
    }

    private lateinit var app: Application
    lateinit var billingEngine: BillingEngine
    internal lateinit var subscriptions: SubscriptionsManager
        private set
    internal lateinit var inApps: InAppsManager
        private set

    private lateinit var config: BillingConfig
    private lateinit var mainPrefs: BillingPreferences
    private lateinit var analyticsManager: AnalyticsManager

    @SuppressLint("CheckResult")
    @MainThread
    fun initialize(
        application: Application,
        billingEngineCreator: (BillingConfig) -> BillingEngine,
        initializer: (BillingConfig) -> Unit
    ) {
        // Later calls return at once, so the first application, engine creator and initializer
        // stay in effect.
        if (this::app.isInitialized) return

        app = application

        // The initializer runs before the engine is created, so billingEngineCreator receives the
        // finished config.
        config = BillingConfig().apply(initializer)
        billingEngine = billingEngineCreator(config)

        analyticsManager = AnalyticsManager(app, config)
        analyticsManager.start()

        mainPrefs = BillingPreferences(app)
        subscriptions = SubscriptionsManager(app, config, mainPrefs, analyticsManager, billingEngine)
        subscriptions.start()

        inApps = InAppsManager(app, config, mainPrefs, analyticsManager, billingEngine)
        inApps.subscribeToUpdates()

        SessionTracker.initialize(app)
        // The returned Disposable is dropped, so this observation lasts as long as the process.
        SessionTracker.observeForeground().subscribe(ActiveStateObserver)
    }

    private fun stopServices() {
        billingEngine.onStop()
        subscriptions.release()
        inApps.onPause()
    }

    private fun startServices() {
        billingEngine.onStart()
        subscriptions.checkSubscriptionNow()
        inApps.onResume()
    }

    fun queryProductDetails(
        productIds: List<String>,
        productType: ProductType,
        callback: (result: ProductsResult) -> Unit
    ) {

        // The callback runs for each emission of the engine's Observable, on whatever thread that
        // Observable emits on.
        runOnMainThread {
            billingEngine.queryProducts(productIds, productType)
                .subscribeBy(onNext = { callback(it) })
        }
    }

    fun queryProductsWithType(
        productIds: List<String>,
        isSubscription: Boolean,
        callback: (result: ProductsResult) -> Unit
    ) {

        // Subscription ids take a single query; only in-app ids go through the consumable then
        // non-consumable path.
        if (isSubscription) {
            queryProductDetails(productIds, ProductType.Subscription, callback)
            return
        }

        runOnMainThread {
            val observable = billingEngine.queryProducts(productIds, ProductType.Consumable)
                .switchMap { consumableResult ->
                    val consumableProducts = consumableResult.products
                    // The fallback is skipped only when the consumable query returned as many
                    // products as ids were asked for: 3 ids with 3 products emits (result, null),
                    // while 3 ids with 2 products queries NonConsumable for all 3 ids. Because
                    // this is switchMap, a new consumable emission drops a pending fallback.
                    if (consumableProducts != null && consumableProducts.size == productIds.size) {
                        // already loaded all products from consumable selection
                        Observable.just(Pair<ProductsResult, ProductsResult?>(consumableResult, null))
                    } else {
                        billingEngine.queryProducts(productIds, ProductType.NonConsumable)
                            .map { Pair(consumableResult, it) }
                    }
                }
            // Products from both queries are concatenated, and success means only that the
            // combined count equals the number of requested ids.
            observable.subscribeBy(onNext = { pair ->
                val consumable = pair.first.products.orEmpty()
                val nonConsumable = pair.second?.products.orEmpty()
                val products = consumable + nonConsumable
                val hasAllProducts = products.size == productIds.size
                val responseName: String? = if (pair.second == null) {
                    // A single query keeps its own name; with the fallback both names are joined
                    // with a bar, a missing one written as "null", e.g. "A|null".
                    pair.first.responseName
                } else {
                    "${pair.first.responseName ?: "null"}|${pair.second?.responseName ?: "null"}"
                }
                val message: String? = when {
                    // No message when the counts match. Otherwise the consumable message is used
                    // if that query failed or if the fallback is absent or succeeded; only a
                    // failed fallback after a successful consumable query supplies its own
                    // message.
                    products.size == productIds.size -> {
                        null
                    }
                    !pair.first.isSuccess -> {
                        pair.first.message
                    }
                    pair.second == null || pair.second!!.isSuccess -> {
                        pair.first.message
                    }
                    else -> {
                        pair.second?.message
                    }
                }
                callback(
                    ProductsResult(
                        success = hasAllProducts,
                        products = products,
                        message = message,
                        responseName = responseName
                    )
                )
            })
        }
    }

    /**
     * Throws if called before initialize, because analyticsManager is lateinit.
     */
    fun getAppsFlyerTracker() = analyticsManager.appsFlyerTracker
}
