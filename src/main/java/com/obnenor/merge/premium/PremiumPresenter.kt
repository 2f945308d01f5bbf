/*
 * Drives the premium screen. Once the view exists, it requests the product's price, pushes each
 * emitted price to the view on the main thread and logs that the screen opened. While resumed, it
 * watches premium status and exits when it becomes true. A purchase goes to the controller and is
 * also logged as a campaign product event.
 */
package com.obnenor.merge.premium

import android.app.Activity
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.animation.observeOnMainThread
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class PremiumPresenter(
    private val router: AppRouter,
    private val premiumController: SubscriptionController,
    private val gandalfAnalytics: CampaignTracker,
    private val analytics: AnalyticsTracker
) : MvpPresenter<PremiumView>() {

    /**
     * This subscription goes into pauseDisposables, while the price subscription lives in
     * destroyDisposables.
     */
    override fun onResume() {
        super.onResume()
        // Close the screen as soon as the subscription becomes active
        premiumController
            .observePremium()
            .filter { it }
            .subscribe({
                close()
            }, {
                Timber.e(it)
            }).addTo(pauseDisposables)
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // The price load is requested before subscribing, and observeOnMainThread keeps setPrice
        // on the thread that may touch views.
        premiumController.loadProductPrices(listOf(view.productId))
        premiumController.observeSubscriptionPrice(view.productId)
            .observeOnMainThread()
            .subscribe {
                updatePrice(it)
            }
            .addTo(destroyDisposables)

        analytics.logSubscriptionScreenOpened(view.source)
    }

    private fun updatePrice(priceStr: String) {
        view.setPrice(priceStr)
    }

    fun close() {
        router.exit()
    }

    fun openTerms() {
        view.openUrl("https://docs.studio.example/lang/policies/terms-of-use")
    }

    fun openPrivacy() {
        view.openUrl("https://docs.studio.example/lang/policies/privacy-policy")
    }

    fun purchase(activity: Activity) {
        // The event is logged right after purchase returns, with no check of its outcome.
        premiumController.purchase(activity, view.source, view.productId)
        gandalfAnalytics.logProductEvent(view.type, view.productId)
    }
}
