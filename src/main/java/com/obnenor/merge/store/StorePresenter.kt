/*
 * Drives the store screen. When the view is created, it requests product details and pairs the
 * view's products with cached prices into StoreItems for display. It handles successful purchases
 * by granting items, showing a result dialog and leaving. Subscriptions made in onViewCreated are
 * disposed through destroyDisposables. The premium check in onResume uses pauseDisposables, so it
 * is set up again on every resume. buyProduct logs a campaign event before launching billing.
 */
package com.obnenor.merge.store

import android.app.Activity
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.StoreItem
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class StorePresenter(
    private val router: AppRouter,
    private val premiumController: SubscriptionController,
    private val inAppManager: InAppManager,
    private val campaignsManager: CampaignsManager,
    private val gandalfAnalytics: CampaignTracker
) : MvpPresenter<StoreView>() {

    override fun onResume() {
        super.onResume()

        // The store closes once premium becomes true; false values are ignored.
        premiumController.observePremium()
            .filter { it }
            .subscribe(
                { closeStore() },
                { Timber.e(it) }
            )
            .addTo(pauseDisposables)
    }

    override fun onViewCreated() {
        super.onViewCreated()

        val productIds = view.products.map { it.id }
        // Prices arrive later through prefs, so the list below updates when the query completes.
        inAppManager.loadProductDetails(productIds)

        val itemsObserver = Observable.just(view.products)
            .switchMap {
                // Products and prices are paired by index. For example, products [A, B] and prices
                // ["1", "2"] give StoreItem(A, "1") and StoreItem(B, "2").
                Observable.combineLatest(Observable.just(it),
                    inAppManager.observeProductPrices(it),
                    BiFunction<List<InAppProduct>, List<String>, List<StoreItem>> { products, prices ->
                        products.mapIndexed { i, product -> StoreItem(product, prices[i]) }
                    })
            }
            .observeOnMainThread()

        // Errors are only logged, so the last shown list stays on screen.
        itemsObserver
            .subscribeBy(onError = {
                Timber.d(it, "Can't load store products.")
            }, onNext = {
                view.updateItems(it)
            })
            .addTo(destroyDisposables)

        // handle purchases
        inAppManager.purchaseSuccesses
            .observeOnMainThread()
            .subscribeBy(onNext = { result ->
                view.products.find { it.id == result.productId }?.let { product ->
                    inAppManager.handlePurchase(result, product)
                    // This runs only for purchases whose productId matches one of the view's
                    // products; other purchases are ignored here. Items are granted before the
                    // dialog opens and the store closes.
                    view.showPurchaseResultDialog(product)
                    closeStore()
                }
            })
            .addTo(destroyDisposables)
    }

    private fun closeStore() {
        router.exit()
    }

    private fun showShopClosedCampaign() {
        campaignsManager.presentCampaign(CampaignEvent.SHOP_CLOSED)
    }

    fun onCloseShop() {
        showShopClosedCampaign()
    }

    /**
     * A back press exits the router before presenting the campaign, while onCloseShop only
     * presents the campaign.
     */
    fun onBackPressed() {
        closeStore()
        showShopClosedCampaign()
    }

    /**
     * The campaign product event is logged before the billing flow opens.
     */
    fun buyProduct(activity: Activity, product: InAppProduct) {
        gandalfAnalytics.logProductEvent(CampaignType.INAPP, product.id)
        inAppManager.purchase(activity, product.id)
    }

    fun showSubscriptionCampaign() {
        campaignsManager.presentCampaign(CampaignEvent.SHOP_SUBSCRIPTION)
    }
}
