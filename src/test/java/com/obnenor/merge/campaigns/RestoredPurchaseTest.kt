/*
 * Tests restoring an owned purchase from start to finish. Before the app starts, the class-wide
 * CampaignServer lists android.test.purchased as a consumable worth 5 undo, and BillingClient
 * reports two owned purchases. After launch only the listed purchase is granted, and after a
 * restart it is not granted again.
 */
package com.obnenor.merge.campaigns

import campaignserver.CampaignServer
import com.android.billingclient.api.BillingClient
import com.obnenor.gandalf.CampaignManager
import com.obnenor.merge.game.booster.BoosterPrefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

class RestoredPurchaseTest : AppScreenTest() {

    /** Runs the main looper while billing's and gandalf's background work comes back to it. */
    private fun settle(until: () -> Boolean = { false }) {
        // Waits at most 3 s of wall-clock time and then returns without failing, leaving the
        // assertions to decide.
        val end = System.currentTimeMillis() + 3_000
        while (!until() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
    }

    @Test
    fun anUnconsumedPurchaseIsRestoredAndGrantedOnce() {
        // a product the campaigns don't list comes first: it is skipped, the listed one after it is still granted
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("android.test.item_unavailable"))
        // Owned purchases are registered before anything runs, so the app finds them on its first
        // query.
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("android.test.purchased"))
        sku("android.test.purchased")
        // Koin already runs here, before launch(), because the App exists for the test; waiting
        // for the product means it is known when the purchase is checked.
        settle { get<CampaignManager>().inAppProducts.any { it.productId == "android.test.purchased" } }
        val undo = get<BoosterPrefs>().undoCredit()
        val before = undo.get()
        launch()
        settle { undo.get() != before }
        // 5 is the undo count in this product's productContext on the server.
        assertEquals(before + 5, undo.get())

        // the app restarts after a break (a new session loads the purchases again): it was consumed, nothing more
        controller.pause().stop().destroy()
        // Moves the clock a minute on with the app closed before it opens again.
        idle(60_000)
        launch()
        // Without a condition, settle() runs the full 3 s, since no change is expected.
        settle()
        assertEquals(before + 5, undo.get())
    }

    companion object {
        private lateinit var server: CampaignServer

        /** The campaign server (set before the app starts) names Play's static test product as an in-app product. */
        @BeforeClass @JvmStatic
        fun serve() {
            server = CampaignServer("""{"campaigns":[],"limits":{},"spots":[],"nativeElements":{},"defaultProducts":[{"productId":"android.test.purchased","productContext":{"type":"undo","items":[{"bonus":"undo","count":5}]},"type":"CONSUMABLE"}]}""").start()
            System.setProperty("gandalf.server.url", server.url)
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            System.clearProperty("gandalf.server.url")
        }
    }
}
