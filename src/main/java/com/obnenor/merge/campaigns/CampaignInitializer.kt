/*
 * Configures the campaign manager once at start-up and then keeps it in sync with sessions and
 * subscriptions. Environment, debug mode and the current subscription state are set before
 * start(), so the manager starts with them. After that, observers reload campaigns on each new
 * session, forward every subscription status change, and log each purchase once its store product
 * has loaded.
 */
package com.obnenor.merge.campaigns

import com.obnenor.billing.client.BillingManager
import com.obnenor.core.session.SessionTracker
import com.obnenor.gandalf.CampaignManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.merge.animation.loadSubscriptionProduct
import com.obnenor.merge.animation.observeSessionStart
import com.obnenor.merge.debug.flags.DebugFlags
import com.obnenor.merge.premium.subscription.SubscriptionController

class CampaignInitializer(
    private val gandalf: CampaignManager,
    private val analytics: CampaignTracker,
    private val sessionTracker: SessionTracker,
    private val premiumController: SubscriptionController,
    private val tweaks: DebugFlags
) {

    fun initialize() {
        // STAGE is chosen only when debugEnabled and the isStageGandalf tweak are both true.
        // Otherwise it is always PROD.
        val useStageGandalf = debugEnabled && tweaks.isStageGandalf
        gandalf.setEnvironment(if (useStageGandalf) Environment.STAGE else Environment.PROD)
        gandalf.setDebugMode(debugEnabled)
        gandalf.updateSubscriptionState(premiumController.subscriptionStatus)
        gandalf.start()

        // Campaigns are fetched again on every session start, not just once at launch.
        SessionTracker.observeSessionStart {
            gandalf.reloadCampaigns()
        }
        // The session timeout is only set when the manager's limits give an interval. The value is
        // multiplied by 1000, so an interval of 1.5 becomes 1500; a null interval leaves the
        // tracker's timeout unchanged.
        gandalf.limits.sessionsInterval?.let { sessionTracker.setTimeout((it.toDouble() * 1000).toLong()) }

        premiumController.observeStatus { status ->
            gandalf.updateSubscriptionState(status)
        }
        // Each purchase first loads its product by id, and is logged only in that callback. A
        // purchase with no purchase object counts as not a trial.
        premiumController.subscribeToPurchases { result ->
            BillingManager.loadSubscriptionProduct(result.productId) { product ->
                analytics.logSubscription(result.purchase?.isTrial ?: false, product)
            }
        }
    }
}
