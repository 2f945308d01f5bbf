/*
 * Tests the store screen with billing that pays nothing unless a purchase is set up. The first
 * test presents the shop campaign and checks its four products in order with their billing prices.
 * It then checks that an unpaid no-ads buy brings no result dialog and no ad removal. The second
 * test sets up a paid purchase of a mix pack and follows it through the result dialog to the
 * booster refill.
 */
package com.obnenor.merge.store

import android.widget.LinearLayout
import android.widget.TextView
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.R
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.store.dialog.PurchaseResultDialog
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.InAppProductItem
import com.obnenor.merge.store.model.ProductType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest : AppScreenTest() {

    /**
     * The pack's items, 2 undo and 1 spin, are exactly what the refill must carry after the paid
     * purchase.
     */
    private val pack = InAppProduct("android.test.purchased", true, ProductType.MIX_MINI,
        listOf(InAppProductItem(BoosterType.UNDO, 2), InAppProductItem(BoosterType.SPIN, 1)), true, false, 1f)

    private fun openStore(): StoreFragment {
        launch()
        sku(pack.id, price = "$0.99")
        open(Screens.store(arrayListOf(pack)), stacked = true)
        idle(100)
        return shown()!!
    }

    @Test
    fun theShopCampaignOpensTheStoreWithBillingPricesAndAnUnpaidBuyGrantsNothing() {
        launch()
        // All four ids are registered, so every product the shop campaign lists finds billing
        // details.
        listOf("inapp.mix_mini", "inapp.mix_medium", "inapp.mix_large", "inapp.no_ads").forEach { sku(it) }
        scoped<CampaignsManager>().presentCampaign(CampaignEvent.SHOP_INAPP)
        idle(100)
        val store = shown<StoreFragment>()!!
        assertEquals(listOf("inapp.mix_mini", "inapp.mix_medium", "inapp.mix_large", "inapp.no_ads"), store.products.map { it.id })
        val items = store.view<LinearLayout>(R.id.itemsContainer)
        assertEquals(4, items.childCount)
        // Child 3 is the last item, the no-ads product, following the order checked above.
        assertEquals("$1.99", items.getChildAt(3).findViewById<TextView>(R.id.btnGetProduct).text)
        assertEquals(app.getString(R.string.all_game_ads_removed), items.getChildAt(3).findViewById<TextView>(R.id.tvItemInfo).text)

        items.getChildAt(3).findViewById<TextView>(R.id.btnGetProduct).performClick()
        idle(100)
        // BillingClient ends a purchase flow that was not set up as USER_CANCELED. So no result
        // dialog shows, ads stay on and the store remains open.
        assertNull(shown<PurchaseResultDialog>())
        assertFalse(GamePrefs(app).shouldHideAds.get())
        assertNotNull(shown<StoreFragment>())

        store.click(R.id.btnBack)
        assertNull(shown<StoreFragment>())
    }

    @Test
    fun aPaidPurchaseShowsTheResultThenTheRefillAnimation() {
        val store = openStore()
        val refills = mutableListOf<RefillSet>()
        get<RefillQueue>().observeNonEmpty().subscribe { refills.add(it) }
        // The next purchase flow for this id delivers this purchase and marks it owned.
        com.android.billingclient.api.BillingClient.setUpPurchase(purchase(pack.id))

        store.view<LinearLayout>(R.id.itemsContainer).getChildAt(0).findViewById<TextView>(R.id.btnGetProduct).performClick()
        idle(100)
        val result = shown<PurchaseResultDialog>()!!
        assertNull(shown<StoreFragment>())
        assertEquals(app.getString(2131821004), result.view<TextView>(R.id.tvTitle).text)
        // The refill waits for the result dialog, so nothing is emitted until that dialog closes.
        assertTrue(refills.isEmpty())

        result.click(R.id.btnClose)
        // single() also requires that exactly one refill set was emitted.
        assertEquals(listOf(BoosterType.UNDO to 2, BoosterType.SPIN to 1), refills.single().getItems().map { it.bonusType to it.amount })
        assertNull(shown<PurchaseResultDialog>())
    }
}
