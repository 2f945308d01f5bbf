/*
 * Exercises the campaign manager against the server from CampaignServerTest. Each test serves a
 * context of campaigns, gets a manager and looks campaigns up by placement or event. It then
 * checks the server's recorded calls and events, the files cached under cacheDir, the popups shown
 * and the limited-offer streams. The tests cover the token and context fetch, caching, event
 * matching, popups, the analytics upload, limited offers, cross-promotion and token reissue after
 * a locale change.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.obnenor.gandalf.crosspromotion.CrossPromotionLauncher
import com.appsflyer.share.CrossPromotionHelper
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InAppProduct
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.RateReviewCampaign
import com.obnenor.gandalf.popup.CampaignListener
import com.obnenor.gandalf.popup.CampaignPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest : CampaignServerTest() {

    @Test
    fun c1_startFetchesTokenAndContextStoresItAndARestartOfflineReloadsIt() {
        serve(context(campaign("server_store", "inapp", """"placements":["shopBtnInapp"]""")))
        val gandalf = manager()
        // Before start, the lookup falls back to the bundled default_store campaign for this
        // placement.
        assertEquals("default_store", gandalf.find("shopBtnInapp")?.name)

        gandalf.start()
        waitUntil { gandalf.find("shopBtnInapp")?.name == "server_store" }
        // The token must be fetched before the first context request, so getToken comes first.
        assertEquals(listOf("getToken", "getContext"), server.calls.take(2))
        waitUntil { File(app.cacheDir, "campaigns/context").exists() }

        server.unavailable = true
        // A new manager with the server down still finds server_store, which can only come from
        // the cached context file.
        assertEquals("server_store", manager().find("shopBtnInapp")?.name)
    }

    @Test
    fun c2_findsTheCampaignWhoseEventPositionAndParamsMatch() {
        // sessionPositioning has startPosition 2 and period 1, so the event must match from its
        // second matching occurrence on.
        val promoClosed = """"events":[{"id":"promoClosed","params":{"promoSource":"shopBtnInapp"},"sessionPositioning":{"startPosition":2,"period":1}}]"""
        serve(context(campaign("rate_after_shop", "rateReview", promoClosed)))
        val gandalf = started()
        val fromShop = mapOf("promoName" to "default_store", "promoSource" to "shopBtnInapp")

        // First matching occurrence, position 1, which is below startPosition 2, so nothing is
        // returned.
        assertNull(gandalf.find("promoClosed", fromShop))
        // promoSource pausePromo does not match the campaign's shopBtnInapp param, so it gives
        // null whatever its position.
        assertNull(gandalf.find("promoClosed", fromShop + ("promoSource" to "pausePromo")))
        // Matching params again, past the start position, so the campaign is now returned.
        val campaign = gandalf.find("promoClosed", fromShop) as RateReviewCampaign
        assertEquals("rate_after_shop", campaign.name)
        assertEquals("Buy now", campaign.creative.message)
    }

    @Test
    fun c3_popupShowsAlertAndImageCreativesWithTheCloseButtonAfterItsTimeout() {
        // showButtonTimeout is 3, so the close view stays hidden for 3 s after the popup opens.
        val image = """{"creative":{"type":"image","portrait":"file:///android_asset/gandalf/lto_badge.png","showButtonTimeout":3}}"""
        serve(context(campaign("alert_offer", "inapp", """"placements":["shopBtnInapp"]"""),
            campaign("image_offer", "inapp", """"placements":["pausePromo"]""", image)))
        val gandalf = started()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val popup = CampaignPopup()
        val seen = mutableListOf<String>()
        // Collects every callback in order, so the assertion can check both which callbacks ran
        // and their order.
        val listener = object : CampaignListener {
            override fun onCampaignClosed(type: CampaignType) { seen += "closed" }
            override fun onCampaignAction(type: CampaignType) { seen += "action" }
            override fun onCampaignFailed(type: CampaignType, reason: String) { seen += reason }
            override fun onCampaignImpression(type: CampaignType, params: Map<String, Any>?) { seen += "impression" }
        }
        var bought: InAppProduct? = null

        popup.showInApp(activity.get(), gandalf.find("shopBtnInapp") as InAppCampaign, callback = listener) { bought = it }
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("Offer", alert.findViewById<TextView>(R.id.j).text)
        assertEquals("Buy now", alert.findViewById<TextView>(R.id.i).text)
        alert.findViewById<Button>(R.id.c).performClick()
        // The bought product id is p. plus the campaign name.
        assertEquals("p.alert_offer", bought?.productId)
        alert.findViewById<Button>(R.id.b).performClick()
        assertFalse(alert.isShowing)
        // The impression is reported when the popup shows, the action on the buy click and the
        // close on the dismiss click, in that order.
        assertEquals(listOf("impression", "action", "closed"), seen)

        popup.showInApp(activity.get(), gandalf.find("pausePromo") as InAppCampaign, 10, listener) { bought = it }
        // Waits until a new dialog replaces the alert, since the image popup is not shown at once.
        waitUntil { ShadowDialog.getLatestDialog() != alert }
        val close = ShadowDialog.getLatestDialog().findViewById<View>(R.id.a)
        assertEquals(View.GONE, close.visibility)
        // Moves the clock forward 3 s, matching showButtonTimeout, which makes the close view
        // visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, close.visibility)
        activity.pause().stop().destroy()
    }

    @Test
    fun c4_eventsAreQueuedUploadedAndAnInvalidTokenIsReissued() {
        serve(context(campaign("shop_offer", "inapp", """"placements":["shopBtnInapp"]""")))
        val gandalf = started()
        val offer = gandalf.find("shopBtnInapp")!!

        gandalf.trackImpression(offer.type, null)
        // Both onCampaignClick and trackCampaignClick are sent as Click events, so the wait below
        // expects two of them.
        gandalf.onCampaignClick(offer.type)
        gandalf.trackCampaignClick(offer.type, "p.shop_offer")
        gandalf.trackInAppPurchase("p.shop_offer", 1.99, "USD")
        gandalf.trackEvent("levelStarted", mapOf("level" to 3))
        waitUntil { server.events("inApps").isNotEmpty() && server.events("SessionEvent").isNotEmpty() && server.events("Click").size == 2 }
        assertEquals("shop_offer", server.events("Impression").first()["impression"].asJsonObject["name"].asString)
        assertEquals("shopBtnInapp", server.events("Click").first()["impression"].asJsonObject["eventName"].asString)
        assertEquals("p.shop_offer", server.events("inApps").single()["product"].asJsonObject["productId"].asString)
        // Events go through this queue file before upload.
        assertTrue(File(app.cacheDir, "analytics/analytics_events").exists())

        // After the tokens expire, the next upload has to get a new token through reissueToken
        // before the event can reach the server.
        server.expireTokens()
        gandalf.trackEvent("afterExpiry", null)
        waitUntil { server.events("SessionEvent").any { it["name"].asString == "afterExpiry" } }
        assertTrue("reissueToken" in server.calls)
    }

    @Test
    fun c5_limitedOfferLaunchesIntoItsSpotIsStoredAndEndsWhenItsProductIsBought() {
        serve(context(lto("sale", "sale", showOnStart = true)))
        val gandalf = started()
        val offers = gandalf.observeLtoList().test()

        // With showOnStart set, the gameStarted lookup returns the limited-offer campaign itself.
        assertTrue(gandalf.find("gameStarted") is LtoInAppCampaign)
        idle()
        // The offer starts after idle and takes the rightTop spot given to it.
        val running = offers.values().last().single()
        assertEquals("rightTop", running.spot)
        assertEquals("gandalf/lto_badge.png", running.badgeCreative.placeholder)
        assertEquals("sale", gandalf.find("rightTop")?.name)

        // A second manager must restore the running offer from storage. It is published once
        // newSession runs.
        val restarted = manager()
        val restored = restarted.observeLtoList().test()
        val finished = restarted.observeLto().test()
        newSession()
        assertEquals(listOf("sale"), restored.values().last().map { it.campaignName })
        // Buying the offer's product p.sale ends the offer. The list empties and observeLto sends
        // the finished offer once.
        restarted.trackPurchase("p.sale", "0.99", "USD")
        idle()
        assertTrue(restored.values().last().isEmpty())
        assertEquals("sale", finished.values().single().campaignName)
    }

    @Test
    fun c6_crossPromoOpensTheStoreAndItsOfferEndsWhenThePromotedAppIsInstalled() {
        val promoted = "com.example.othergame"
        val info = """{"application":{"bundleId":"$promoted"},"creative":{"type":"image","portrait":"p.png"}}"""
        // every builds the events JSON. replace turns its final }] into ,"showOnStart":true}], so
        // the flag lands inside the last event object just before the array closes.
        val promo = campaign("other_game", "ltoCrossPromo", every("gameStarted", "triggers").replace("}]", ""","showOnStart":true}]""") +
            ""","spots":[{"name":"rightTop"}],"ltoTag":{"name":"promo"},"durationMinutes":60""", info)
        serve(context(promo))
        val gandalf = started()
        val finished = gandalf.observeLto().test()
        newSession()

        val campaign = gandalf.find("gameStarted") as PromoCampaign
        val destination = campaign.destination as PromoApp
        // Points the cross-promotion click URL at the local server. trimEnd removes the trailing
        // slash of server.url.
        CrossPromotionHelper.setUrl(mapOf("app" to server.url.trimEnd('/')))
        CrossPromotionLauncher.openStore(app, destination.packageName, campaign.name, "client-1", gandalf.getImpression(campaign, "gameStarted"))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // openStore first reports the click, with the campaign name as c, the user id as af_sub1
        // and the triggering event. Then it opens the store page.
        assertTrue(server.clicks.single().let { "c=other_game&af_sub1=client-1" in it && "eventName=gameStarted" in it })
        assertEquals("market://details?id=$promoted", shadowOf(app).nextStartedActivity.dataString)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = promoted })
        // Installing the promoted package and sending ACTION_PACKAGE_ADDED ends the offer.
        // Afterwards the gameStarted lookup finds nothing.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$promoted")))
        idle()
        assertEquals("other_game", finished.values().single().campaignName)
        assertNull(gandalf.find("gameStarted"))
    }

    @Test
    fun c7_aLocaleChangeClearsTheStoredTokenSoTheNextCallGetsANewOne() {
        serve(context())
        val gandalf = started()
        val prefs = app.getSharedPreferences("gandalf.general.prefs", 0)
        // A started manager has already stored a non-empty token.
        assertTrue(prefs.getString("auth_token", "")!!.isNotEmpty())

        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        idle()
        // The locale broadcast clears the stored token.
        assertEquals("", prefs.getString("auth_token", ""))
        gandalf.trackEvent("afterLocaleChange")
        waitUntil { server.events("SessionEvent").isNotEmpty() }
        // The cleared token forces a second getToken before the event upload.
        assertEquals(2, server.calls.count { it == "getToken" })
    }
}
