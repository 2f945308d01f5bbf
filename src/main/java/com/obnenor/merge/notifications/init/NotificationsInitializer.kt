/*
 * Configures and starts the OneSignal push SDK, ties its privacy-consent gate to ConsentManager,
 * and tags the device with the stored client id.
 */
package com.obnenor.merge.notifications.init

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.core.consent.whenGranted
import com.onesignal.OneSignal
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NotificationsInitializer @Inject constructor(
    private val generalPrefs: GamePrefs,
    private val gdpr: ConsentManager
) {
    fun initialize(app: Application) {
        // The gate is set before startInit and is on only while consent is not yet granted.
        OneSignal.setRequiresUserPrivacyConsent(!gdpr.isGranted())

        OneSignal.startInit(app).apply {
            inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            unsubscribeWhenNotificationsAreDisabled(true)
            init()
        }

        OneSignal.setExternalUserId(generalPrefs.clientId.get())

        // Only without consent is a callback passed to whenGranted, which later lifts the gate.
        if (!gdpr.isGranted()) {
            gdpr.whenGranted {
                OneSignal.provideUserConsent(true)
            }
        }
    }
}
