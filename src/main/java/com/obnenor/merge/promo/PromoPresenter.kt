/*
 * Drives the promo purchase screen: once the view is created it requests the product's details and
 * fills in booster counters, the promo deadline and formatted prices as they arrive. It also
 * listens for completed purchases; a purchase of this screen's product is handed to the in-app
 * manager, the promo is reset and the screen closes. Both subscriptions are added to
 * destroyDisposables.
 */
package com.obnenor.merge.promo

import android.app.Activity
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.InAppProduct
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class PromoPresenter(
        private val router: AppRouter,
        private val inAppManager: InAppManager,
        private val gandalfAnalytics: CampaignTracker
) : MvpPresenter<PromoView>() {

    /**
     * Read from the view on each access rather than cached, so it always names the product the
     * view currently holds.
     */
    val product: InAppProduct
        get() = view.product

    /**
     * One formatter is shared by every price update, and showPrices sets its currency before each
     * use; it keeps at most two fraction digits.
     */
    private val priceFormat by lazy {
        NumberFormat.getCurrencyInstance().apply { maximumFractionDigits = 2 }
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // Asks for details of this one product before subscribing to that product's price below.
        inAppManager.loadProductDetails(listOf(product.id))

        inAppManager
                .observeProductPrice(product.id)
                .filter { it > 0 }
                .observeOnMainThread()
                .subscribeBy(onNext = this::showPrices)
                .addTo(destroyDisposables)

        showCounters()
        view.setDeadLine(inAppManager.getGrannyPromoEndTime())

        // Purchases whose id differs from this product's return early; a match is handled against
        // this product, then the promo is reset, then the screen exits, in that order.
        inAppManager.purchaseSuccesses
                .observeOnMainThread()
                .subscribeBy(onNext = { purchase ->
                    if (product.id != purchase.productId) {
                        return@subscribeBy
                    }

                    inAppManager.handlePurchase(purchase, product)
                    inAppManager.resetGrannyPromo()
                    closeScreen()
                })
                .addTo(destroyDisposables)
    }

    fun closeScreen() {
        router.exit()
    }

    fun purchase(activity: Activity, type: CampaignType) {
        // The campaign event is logged before the purchase flow starts, so it is recorded before
        // the purchase outcome is known.
        gandalfAnalytics.logProductEvent(type, product.id)
        inAppManager.purchase(activity, product.id)
    }

    private fun showCounters() {
        // The button shows the total of all item counts, including types that have no counter of
        // their own; e.g. 3 swaps and 2 undos give 5.
        view.setButtonCounter(product.items.sumBy { it.count })

        // Only SWAP, DELETE and UNDO have counters; if two items share a type, the later item's
        // count is the one left on screen.
        product.items.forEach {
            when(it.type){
                BoosterType.SWAP ->{
                    view.setSwapCounter(it.count)
                }
                BoosterType.DELETE ->{
                    view.setDeleteCounter(it.count)
                }
                BoosterType.UNDO ->{
                    view.setUndoCounter(it.count)
                }
                else -> Unit
            }
        }
    }

    private fun showPrices(price: Float) {
        // Falls back to the default locale's currency when Currency.getInstance throws on the code
        // the manager returns.
        val currency = try {
            Currency.getInstance(inAppManager.getCurrencyCode())
        } catch (e: Exception) {
            timber.log.Timber.e(e)
            Currency.getInstance(Locale.getDefault())
        }

        priceFormat.currency = currency
        view.setPromoPrice(priceFormat.format(price))
        // The old price is the promo price times priceMultiplier, e.g. 1.99 with a multiplier of 2
        // formats as 3.98 in the chosen currency.
        view.setOldPrice(priceFormat.format(price * product.priceMultiplier))
    }
}
