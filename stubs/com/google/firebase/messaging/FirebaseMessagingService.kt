// Stand-in for Firebase Messaging's FirebaseMessagingService (no push server here): a Service whose
// callbacks the system (or a test) calls with received messages and new tokens; the intents the messaging
// SDK delivers (new token, message event) are handed on to them.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
            // Every string extra becomes data here, where the real getData() leaves out keys such
            // as from and those starting with google. or gcm.
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras?.let { b ->
                b.keySet().mapNotNull { key -> b.getString(key)?.let { key to it } }.toMap()
            } ?: emptyMap()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
