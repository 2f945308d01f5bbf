/*
 * A store purchase in the app's terms, with the store's own purchase object kept as original.
 * Purchase2 is an alias. Auto-renew, trial and original stay private, and only trial is exposed,
 * through isTrial.
 */
package com.obnenor.billing.model

typealias Purchase2 = Purchase

data class Purchase(
        val productId: String, val purchaseToken: String,
        val orderId: String,
        private val autoRenewing: Boolean,
        /**
         * Special flag for trial subscription
         */
        private val trial: Boolean,
        private val original: Any) {
    /**
     * Decides ActiveTrial versus ActivePaid after a successful purchase.
     */
    val isTrial: Boolean get() = trial

    override fun toString(): String {
        // The output includes the full purchase token and the original object's text.
        return "Purchase(productId=$productId, purchaseToken=$purchaseToken, orderId=$orderId, isAutoRenewing=$autoRenewing, isTrial=$trial, original=$original)"
    }
}
