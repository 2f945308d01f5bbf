/*
 * Checks two push setups in the running app. First, a new messaging token reaches
 * FirebaseNotificationService, which is started with Firebase's new-token intent and the token as
 * extra. That token must then appear inside AppsFlyer's uninstall token. Second, OneSignal must
 * stay stopped while consent is withheld, but already carry the client id from GamePrefs as its
 * external user id. It must start once ConsentManager grants consent.
 */
package com.obnenor.merge.notifications

import android.content.Intent
import com.appsflyer.AppsFlyerProperties
import com.google.firebase.messaging.FirebaseMessagingService
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.prefs.GamePrefs
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : AppScreenTest() {

    @Test
    fun aNewPushTokenReachesUninstallTracking() {
        launch()
        val token = "push-token-1"
        Robolectric.buildService(FirebaseNotificationService::class.java,
            Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token))
            .create().startCommand(0, 1)
        idle()
        // The check is contains, not equals, so it holds whatever else the stored value carries
        // around the token.
        assertTrue(AppsFlyerProperties.getInstance().getString("afUninstallToken").orEmpty().contains(token))
    }

    @Test
    fun thePushSdkStartsOnlyOnceConsentIsGiven() {
        launch(consent = false)
        assertFalse(OneSignal.started)
        assertEquals(GamePrefs(app).clientId.get(), OneSignal.externalUserId)

        get<ConsentManager>().grant()
        idle()
        assertTrue(OneSignal.started)
    }
}
