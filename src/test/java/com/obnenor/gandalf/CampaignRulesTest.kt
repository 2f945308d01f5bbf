/*
 * Checks the rules that decide which campaign a lookup returns. These are click and impression
 * limits, per-type and global limits, purchase and subscription filters, limited-offer spots with
 * their activation and expiry, token reissue with retried context requests, the offline bundled
 * defaults and events queued while the server is down. Each test serves a context with its rules,
 * gets a started manager and checks what find returns as the tracked state changes.
 */
package com.obnenor.gandalf

import android.os.Looper
import com.obnenor.gandalf.model.BaseInAppCampaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.LoaderSplash
import com.obnenor.gandalf.utils.extensions.findLauncherActivities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CampaignRulesTest : CampaignServerTest() {

    @Test
    fun clickImpressionAndPerTypeLimitsSkipToTheNextCampaignUntilANewSession() {
        serve(context(
            campaign("clicked_offer", "inapp", every("gameStarted") + ""","clickLimit":1"""),
            campaign("once_per_session", "inapp", every("gameStarted") + ""","impressionLimit":{"session":1}"""),
            campaign("inter", "interstitial", every("gameStarted"), LOADER),
            limits = """{"interstitialsPerSession":1}"""))
        val gandalf = started()

        // Campaigns are tried in the order served. Each limit reached below moves the lookup on to
        // the next campaign.
        assertEquals("clicked_offer", gandalf.find("gameStarted")?.name)
        // clickLimit 1 is reached by one INAPP click, so clicked_offer is skipped from now on.
        gandalf.onCampaignClick(CampaignType.INAPP)
        assertEquals("once_per_session", gandalf.find("gameStarted")?.name)
        // One INAPP impression uses up once_per_session's session limit of 1.
        gandalf.trackImpression(CampaignType.INAPP, null)
        assertEquals("inter", gandalf.find("gameStarted")?.name)
        gandalf.trackImpression(CampaignType.INTERSTITIAL, null)
        // interstitialsPerSession 1 is used up as well, so no campaign is left for gameStarted.
        assertNull(gandalf.find("gameStarted"))

        newSession()
        // A new session resets the session impression count but not the click limit, so
        // once_per_session comes back and clicked_offer stays skipped.
        assertEquals("once_per_session", gandalf.find("gameStarted")?.name)
    }

    @Test
    fun theGlobalIntervalBlocksEventCampaignsButNotPlacements() {
        serve(context(campaign("offer", "inapp", every("gameResume")),
            campaign("settings_rate", "rateReview", """"placements":["settings"]"""), limits = """{"globalInterval":600}"""))
        val gandalf = started()

        assertEquals("offer", gandalf.find("gameResume")?.name)
        gandalf.trackImpression(CampaignType.INAPP, null)
        // After an impression, globalInterval 600 blocks event lookups for gameResume.
        assertNull(gandalf.find("gameResume"))
        // Placement lookups ignore the global interval.
        assertEquals("settings_rate", gandalf.find("settings")?.name)
    }

    @Test
    fun purchaseAndStatusFiltersFollowTheUserAndOwnedProductsLeaveTheOffer() {
        serve(context(
            campaign("premium", "subscription", every("gameResume") + ""","subscriptionStatus":"INACTIVE"""", CUSTOM),
            campaign("no_ads", "inapp", every("gameResume") + ""","excludeIfAnyPurchased":[{"product":"p.no_ads"}]""", products = product("no_ads", "NON_CONSUMABLE")),
            campaign("bundle", "inapp", every("gameResume") + ""","inAppStatus":"PURCHASED"""",
                products = product("no_ads", "NON_CONSUMABLE") + "," + product("coins"))))
        val gandalf = started()

        assertEquals("premium", gandalf.find("gameResume")?.name)
        // premium requires subscriptionStatus INACTIVE, so the active paid state drops it.
        gandalf.setSubscriptionState(SubscriptionState.ACTIVE_PAID)
        assertEquals("no_ads", gandalf.find("gameResume")?.name)
        // Buying p.no_ads triggers the excludeIfAnyPurchased rule of the no_ads campaign.
        gandalf.trackPurchase("p.no_ads", "1.99", "USD")
        val bundle = gandalf.find("gameResume") as BaseInAppCampaign
        assertEquals("bundle", bundle.name)
        // bundle needs a purchased in-app. The already owned non-consumable p.no_ads is removed
        // from its products, which leaves p.coins.
        assertEquals(listOf("p.coins"), bundle.products.map { it.productId })
    }

    @Test
    fun anOfferLaunchesOnlyIntoAFreeSpotWithAFreeTagAndWithinItsLimitsThenExpires() {
        // finishAt is in epoch seconds, 2 s after now.
        val finishAt = System.currentTimeMillis() / 1000 + 2
        serve(context(
            lto("flash_sale", "sale", showOnStart = false, rules = ""","finishAt":$finishAt,"activationLimit":1"""),
            lto("weekend_sale", "sale", showOnStart = true, spots = """[{"name":"rightTop"},{"name":"bottom"}]"""),
            spots = """["rightTop","bottom"]"""))
        val gandalf = started()
        val offers = gandalf.observeLtoList().test()
        val finished = gandalf.observeLto().test()

        assertNull(gandalf.find("gameStarted"))
        // Only flash_sale is running after idle.
        idle()
        assertEquals(listOf("flash_sale"), offers.values().last().map { it.campaignName })

        // Advancing 3 s passes finishAt, which is 2 s away. flash_sale finishes, the list empties
        // and weekend_sale can then be found for gameStarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("flash_sale", finished.values().single().campaignName)
        assertTrue(offers.values().last().isEmpty())
        assertEquals("weekend_sale", gandalf.find("gameStarted")?.name)
    }

    @Test
    fun anExpiredTokenIsReissuedAndTheContextRequestRetried() {
        serve(context())
        val gandalf = started()
        server.expireTokens()
        server.calls.clear()

        gandalf.reloadCampaigns()
        waitUntil { server.calls.size == 6 }
        // After the tokens expire, getContext is tried four times, then reissueToken runs and the
        // context request is sent once more, six calls in all.
        assertEquals(List(4) { "getContext" } + listOf("reissueToken", "getContext"), server.calls)
    }

    @Test
    fun offlineTheBundledDefaultsMatchByEventAndTheTypesUsedAreSentWithTheNextContextRequest() {
        serve(context())
        server.unavailable = true
        val gandalf = manager()
        gandalf.start()
        // Waits for four refused connections before looking up the bundled defaults. The sleep and
        // idle that follow let the fallback settle.
        waitUntil { server.refused == 4 }
        Thread.sleep(200)
        idle()

        // The first lookup returns nothing. Only the second returns the bundled
        // default_interstitial with its LoaderSplash.
        assertNull(gandalf.find("gameStarted"))
        val inter = gandalf.find("gameStarted") as InterstitialCampaign
        assertEquals("default_interstitial", inter.name)
        assertTrue(inter.splash is LoaderSplash)

        server.unavailable = false
        gandalf.reloadCampaigns()
        waitUntil { "getContext" in server.calls }
        // Once back online, the context request sends interstitial in disabledCampaignTypes, after
        // the offline interstitial was found.
        assertEquals("[\"interstitial\"]", server.lastParams.getValue("getContext").asJsonObject["disabledCampaignTypes"].toString())
    }

    @Test
    fun eventsQueuedWhileTheServerIsDownAreUploadedAfterARestart() {
        serve(context())
        val gandalf = started()
        val queue = File(app.cacheDir, "analytics/analytics_events")
        server.unavailable = true

        gandalf.trackEvent("whileDown")
        // With the server down, the event stays in the queue file instead of being uploaded.
        waitUntil { queue.exists() && "whileDown" in queue.readText() }
        assertTrue(server.events("SessionEvent").isEmpty())

        server.unavailable = false
        // A new manager reads the same queue file and uploads the event once the server answers.
        manager().start()
        waitUntil { server.events("SessionEvent").any { it["name"].asString == "whileDown" } }
    }

    @Test
    fun aPackageNotInstalledHasNoLauncherActivities() {
        // A package that is not installed has no launcher activities, so the lookup returns an
        // empty list.
        assertTrue(app.packageManager.findLauncherActivities("com.example.not.installed").isEmpty())
    }
}
