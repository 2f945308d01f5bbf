// Stand-in for RevenueCat's Purchases (a billing back end that can't run here; its served builds need
// another Play Billing than the app's). It keeps what the app hands it: the configuration, the AppsFlyer id,
// whether device identifiers may be collected, and how often purchases were synced; nothing is sent.
package com.revenuecat.purchases

import android.content.Context

class Purchases private constructor(val apiKey: String, val appUserID: String?, val observerMode: Boolean) {

    var appsflyerID: String? = null
        private set
    var deviceIdentifiersCollected = false
        private set
    var syncCount = 0
        private set

    fun collectDeviceIdentifiers() {
        deviceIdentifiersCollected = true
    }

    fun setAppsflyerID(id: String?) {
        appsflyerID = id
    }

    fun syncPurchases() {
        syncCount++
    }

    companion object {
        /**
         * The flag is only stored here and nothing reads it, whereas the library turns its debug
         * logging on with it.
         */
        @JvmStatic
        var debugLogsEnabled = false

        private var instance: Purchases? = null

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure was not called")

        @JvmStatic
        fun configure(context: Context, apiKey: String, appUserID: String?, observerMode: Boolean): Purchases =
            Purchases(apiKey, appUserID, observerMode).also { instance = it }
    }
}
