/*
 * Drives the booster promo view: on view creation it requests product details, shows the first
 * item's count and a picture for the product type, and listens for purchase successes. Tapping buy
 * logs a campaign event and starts the purchase, and only a success for this product's id closes
 * the view with true.
 */
package com.obnenor.merge.promo

import android.app.Activity
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.game.R
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.ProductType
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class BoosterPromoPresenter(private val inAppManager: InAppManager, private val gandalfAnalytics: CampaignTracker, private val refillAnimationController: RefillQueue) :
        MvpPresenter<BoosterPromoView>() {

    override fun onViewCreated() {
        super.onViewCreated()
        // Requests details for this product only.
        inAppManager.loadProductDetails(listOf(product.id))
        // Only the first item's count is displayed, and a product with no items closes the view at
        // once as not purchased.
        val productItem = product.items.getOrNull(0)
        if (productItem != null) {
            view.setIncrement(productItem.count)
        } else {
            view.close(false)
        }
        // The SWAP, DELETE and UNDO types have pictures, and any other type keeps whatever image
        // the layout already shows.
        val boosterDrawable = when(product.type){
            ProductType.SWAP -> R.drawable.booster_swap
            ProductType.DELETE -> R.drawable.bg_booster_delete
            ProductType.UNDO -> R.drawable.bg_booster_undo
            else -> null
        }
        boosterDrawable?.let { view.setBoosterPicture(it) }

        // Only purchases of the promoted product close the dialog
        inAppManager.purchaseSuccesses.observeOnMainThread().subscribeBy(onNext = {
            if (product.id == it.productId) {
                // The purchase is handled before the view closes and the refills are emitted. The
                // subscription is added to `destroyDisposables`.
                inAppManager.handlePurchase(it, product)
                view.close(true)
                refillAnimationController.emitRefills()
            }
        })
                .addTo(destroyDisposables)
    }

    /**
     * Delegates to the view each time, so it needs an attached view.
     */
    val product: InAppProduct
        get() = view.product

    /**
     * The event is logged before the purchase starts, and the outcome arrives through
     * `purchaseSuccesses` and not as a return value.
     */
    fun purchase(activity: Activity, type: CampaignType) {
        gandalfAnalytics.logProductEvent(type, product.id)
        inAppManager.purchase(activity, product.id)
    }
}
