/*
 * Receives Firebase Cloud Messaging callbacks. Messages get only the default handling, while each
 * new registration token is passed to the billing manager's tracker as its uninstall token.
 */
package com.obnenor.merge.notifications

import com.obnenor.billing.client.BillingManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        BillingManager.getAppsFlyerTracker().updateUninstallToken(token)
    }
}
