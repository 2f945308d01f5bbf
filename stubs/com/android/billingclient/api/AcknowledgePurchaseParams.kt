// Stand-in for Google Play Billing's AcknowledgePurchaseParams.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        /**
         * Builds even when no token was set, giving an empty token, where the library's builder
         * throws IllegalArgumentException.
         */
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
