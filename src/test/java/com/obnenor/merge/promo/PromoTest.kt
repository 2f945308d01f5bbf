/*
 * Tests two promotions. One is the granny pack, a promo mix of 2 delete and 3 undo boosters; the
 * other is the booster promo that the undo campaign presents. The granny tests start the promo and
 * open its screen. They then check the booster counters, both prices, the hour and second
 * countdown, and the moment the promo stops being active. The booster test checks the dialog's
 * texts. It also checks that closing the dialog without buying leads on to the free wheel spins
 * dialog.
 */
package com.obnenor.merge.promo

import android.view.View
import android.widget.TextView
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.game.wheel.FreeWheelSpinsDialog
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.R
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.promo.view.FlipNumberSectionView
import com.obnenor.merge.promo.view.FlipNumberView
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.billing.BillingPrefs
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.InAppProductItem
import com.obnenor.merge.store.model.ProductType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class PromoTest : AppScreenTest() {

    /**
     * With the $1.50 billing price set in the tests, this pack's screen must show $3.00 as its old
     * price, twice the promo price.
     */
    private val granny = InAppProduct("granny_pack", true, ProductType.PROMO_MIX,
        listOf(InAppProductItem(BoosterType.DELETE, 2), InAppProductItem(BoosterType.UNDO, 3)), false, false, 2f)

    @Test
    fun grannyPromoCountsDownShowsOldAndPromoPriceAndCloses() {
        launch()
        sku(granny.id, price = "$1.50", micros = 1_500_000)
        val inApps = get<InAppManager>()
        inApps.startGrannyPromo()
        open(Screens.grannyPromo(CampaignType.INAPP, granny), stacked = true)
        idle(100)
        val promo = shown<GrannyPromoFragment>()!!
        assertEquals("\u00d72", promo.view<TextView>(R.id.tvDeleteCounter).text)
        assertEquals("\u00d73", promo.view<TextView>(R.id.tvUndoCounter).text)
        // The pack has no swap item, so its counter is expected gone.
        assertEquals(View.GONE, promo.view<TextView>(R.id.tvSwapCounter).visibility)
        // The 5 equals the pack's 2 delete plus 3 undo boosters.
        assertEquals(app.getString(R.string.dialog_promo_adult_button, 5), promo.view<TextView>(R.id.tvButtonCounter).text)
        assertEquals("$1.50", promo.view<TextView>(R.id.tvPromoPrice).text)
        assertEquals("$3.00", promo.view<TextView>(R.id.tvOldPrice).text)

        // the countdown runs to the promo's end: its start plus the remote duration
        val left = { inApps.getGrannyPromoEndTime() - System.currentTimeMillis() }
        // toHours then % 24 keeps only the hours within a day. For example, 30 hours left gives 30
        // % 24 = 6, and 19.5 hours left gives 19.
        val hours = (TimeUnit.MILLISECONDS.toHours(left()) % 24).toInt()
        assertEquals(app.resources.getQuantityString(R.plurals.countdown_hour_plural, hours, hours), promo.view<TextView>(R.id.tvHour).text)
        val seconds = promo.view<TextView>(R.id.tvSecond).text
        // The 1.5 s of real time crosses at least one whole-second boundary, so the seconds text
        // must differ afterwards.
        Thread.sleep(1500) // the countdown ticks each second
        idle()
        assertNotEquals(seconds, promo.view<TextView>(R.id.tvSecond).text)

        assertTrue(inApps.isGrannyPromoActive())
        // Moving the start back by the remote duration plus 1 ms puts the end 1 ms in the past, so
        // the promo is no longer active.
        get<BillingPrefs>().grannyPromoStart().set(System.currentTimeMillis() - get<RemoteConfig>().getGrannyPromoDuration() - 1)
        assertFalse(inApps.isGrannyPromoActive())

        promo.click(R.id.btnClose)
        assertNull(shown<GrannyPromoFragment>())
    }

    /** The digit a flip number shows. */
    private fun FlipNumberSectionView.digit(index: Int) = FlipNumberView::class.java.getDeclaredField("currentValue")
        .apply { isAccessible = true }.getInt(getChildAt(index))

    @Test
    fun grannyPromoCountdownShowsEveryHourDigit() {
        launch()
        sku(granny.id, price = "$1.50", micros = 1_500_000)
        // 4.5 hours into the 24-hour promo: 19 hours are left
        get<BillingPrefs>().grannyPromoStart().set(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(270))
        open(Screens.grannyPromo(CampaignType.INAPP, granny), stacked = true)
        idle(100)
        val hours = shown<GrannyPromoFragment>()!!.view<FlipNumberSectionView>(R.id.numbersHours)
        // Index 0 holds the tens and index 1 the units of the hours. Both are read by reflection
        // from each FlipNumberView's currentValue field.
        assertEquals(1, hours.digit(0))
        assertEquals(9, hours.digit(1))
    }

    @Test
    fun theUndoCampaignsBoosterPromoClosedUnboughtLeadsToTheFreeWheel() {
        launch()
        scoped<CampaignsManager>().presentCampaign(CampaignEvent.UNDO_INAPP)
        idle()
        val dialog = shown<BoosterPromoDialog>()!!
        assertEquals("+5", dialog.view<TextView>(R.id.tvIncrement).text)
        assertEquals(app.getString(R.string.dialog_promo_booster_desc, app.getString(R.string.dialog_promo_booster_undo_desc)),
            dialog.view<TextView>(R.id.tvDescription).text)
        // Because the dialog is not cancelable, back presses and outside taps do not dismiss it;
        // only its buttons can close it.
        assertFalse(dialog.isCancelable)

        dialog.click(R.id.btnBuy)
        // The buy is not paid, so the dialog stays open after it.
        assertNotNull(shown<BoosterPromoDialog>())
        dialog.click(R.id.btnClose)
        assertNull(shown<BoosterPromoDialog>())
        assertNotNull(shown<FreeWheelSpinsDialog>())
    }
}
