// Stand-in for Google Play Billing's BillingFlowParams.
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        /**
         * Built without setSkuDetails, this throws NullPointerException, whereas Play Billing's
         * builder throws IllegalArgumentException.
         */
        fun build() = BillingFlowParams(details!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
