/*
 * Drives the premium subscription screen, opened as the subscription campaign from settings for a
 * weekly subscription product that billing prices at $2.99. openPremium launches the app,
 * registers the product, opens the screen stacked and returns the PremiumFragment shown. The tests
 * compare the button title and price text for a trial offer and a plain offer. They then follow
 * the buy, terms-of-use and close taps.
 */
package com.obnenor.merge.premium

import android.content.Intent
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.R
import com.obnenor.merge.premium.subscription.PremiumSource
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.store.model.SubscriptionProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PremiumTest : AppScreenTest() {

    private fun openPremium(trial: Boolean): PremiumFragment {
        launch()
        // Micros are millionths of the currency unit, so 2,990,000 micros match the "$2.99" price
        // string.
        sku("premium_week", BillingClient.SkuType.SUBS, price = "$2.99", micros = 2_990_000)
        open(Screens.premiumScreen(CampaignType.SUBSCRIPTION, PremiumSource.SETTINGS, SubscriptionProduct("premium_week", trial)), stacked = true)
        idle(100)
        return shown()!!
    }

    @Test
    fun trialOfferWithItsPriceAnUnpaidBuyAndTheLinks() {
        val premium = openPremium(trial = true)
        assertEquals(app.getString(2131821045), premium.view<TextView>(R.id.premiumBtnTitle).text)
        assertEquals(app.getString(2131821046, "$2.99"), premium.view<TextView>(R.id.premiumBtnPrice).text)

        premium.click(R.id.premiumBtn)
        idle(100)
        // Billing answers this buy without a purchase, so the premium screen stays open and no
        // subscription product id is saved.
        assertNotNull(shown<PremiumFragment>())
        assertTrue(GamePrefs(app).subscriptionProductId.get().isEmpty())

        premium.click(R.id.tvEULA)
        // nextStartedActivity returns the intent the activity last started and takes it off
        // Robolectric's queue.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.endsWith("terms-of-use"))

        premium.click(R.id.btnClose)
        assertNull(shown<PremiumFragment>())
    }

    @Test
    fun paidOfferShowsThePlainPrice() {
        val premium = openPremium(trial = false)
        assertEquals(app.getString(2131821037), premium.view<TextView>(R.id.premiumBtnTitle).text)
        assertEquals(app.getString(2131820906, "$2.99"), premium.view<TextView>(R.id.premiumBtnPrice).text)
    }
}
