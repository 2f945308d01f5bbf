package com.obnenor.merge.promo

import android.view.View
import android.widget.TextView
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.R
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.InAppProductItem
import com.obnenor.merge.store.model.ProductType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class PromoTest : AppScreenTest() {

    private val granny = InAppProduct("granny_pack", true, ProductType.PROMO_MIX,
        listOf(InAppProductItem(BoosterType.DELETE, 2), InAppProductItem(BoosterType.UNDO, 3)), false, false, 2f)

    @Test
    fun grannyPromoCountsDownShowsOldAndPromoPriceAndCloses() {
        launch()
        sku(granny.id, price = "$1.50", micros = 1_500_000)
        val inApps = get<InAppManager>()
        inApps.startGrannyPromo()
        open(Screens.grannyPromoScreen(CampaignType.INAPP, granny), stacked = true)
        idle(100)
        val promo = shown<GrannyPromoFragment>()!!
        assertEquals("\u00d72", promo.view<TextView>(R.id.tvDeleteCounter).text)
        assertEquals("\u00d73", promo.view<TextView>(R.id.tvUndoCounter).text)
        assertEquals(View.GONE, promo.view<TextView>(R.id.tvSwapCounter).visibility)
        assertEquals(app.getString(R.string.dialog_promo_adult_button, 5), promo.view<TextView>(R.id.tvButtonCounter).text)
        assertEquals("$1.50", promo.view<TextView>(R.id.tvPromoPrice).text)
        assertEquals("$3.00", promo.view<TextView>(R.id.tvOldPrice).text)

        // the countdown runs to the promo's end: start + the remote duration
        assertEquals(inApps.getGrannyPromoEndTime() - get<RemoteConfig>().getGrannyPromoDuration(), get<com.obnenor.merge.store.billing.BillingPrefs>().grannyPromoStart().get())
        val hoursLeft = { (TimeUnit.MILLISECONDS.toHours(inApps.getGrannyPromoEndTime() - System.currentTimeMillis()) % 24).toInt() }
        val hoursShown = { promo.view<TextView>(R.id.tvHour).text.toString() }
        val before = hoursLeft()
        assertEquals(app.resources.getQuantityString(R.plurals.countdown_hour_plural, before, before), hoursShown())
        idle(TimeUnit.HOURS.toMillis(1))
        Thread.sleep(1200) // the countdown ticks once a second
        idle()
        val after = hoursLeft()
        assertEquals((before + 23) % 24, after)
        assertEquals(app.resources.getQuantityString(R.plurals.countdown_hour_plural, after, after), hoursShown())
        assertTrue(inApps.isGrannyPromoActive())
        idle(get<RemoteConfig>().getGrannyPromoDuration())
        assertFalse(inApps.isGrannyPromoActive())

        promo.click(R.id.btnClose)
        assertNull(shown<GrannyPromoFragment>())
    }

    @Test
    fun boosterPromoShowsTheBoosterAndClosingReportsNoPurchase() {
        launch()
        val swap = InAppProduct("swap_pack", true, ProductType.SWAP, listOf(InAppProductItem(BoosterType.SWAP, 3)), false, false, 1f)
        val results = mutableListOf<Boolean>()
        BoosterPromoDialog.show(activity.supportFragmentManager, CampaignType.INAPP, swap) { results.add(it) }
        idle()
        val dialog = shown<BoosterPromoDialog>()!!
        assertEquals("+3", dialog.view<TextView>(R.id.tvIncrement).text)
        assertEquals(app.getString(R.string.dialog_promo_booster_desc, app.getString(R.string.dialog_promo_booster_swap_desc)),
            dialog.view<TextView>(R.id.tvDescription).text)
        assertFalse(dialog.isCancelable)

        dialog.click(R.id.btnBuy)
        assertEquals(emptyList<Boolean>(), results)
        dialog.click(R.id.btnClose)
        assertEquals(listOf(false), results)
        assertNull(shown<BoosterPromoDialog>())
    }
}
