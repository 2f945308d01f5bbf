// Stand-in for Google Play Billing's BillingClient (3.x API): there is no Play Store here. It answers unpaid:
// a purchase flow ends USER_CANCELED and no purchase is owned, unless a test's own call sets one up
// (setUpPurchase / addOwnedPurchase / expirePurchase); it knows only the products registered with addSkuDetails. Purchases
// keep the originalJson/signature they were set up with, so the app's signature check still decides.
// Answers come on the main looper, as the real client's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here, though the real client needs it called before build().
         */
        fun enablePendingPurchases() = this
        /**
         * Builds with no checks, whereas the real builder throws IllegalArgumentException when no
         * listener was set or pending purchases were not enabled.
         */
        fun build() = BillingClient(listener)
    }

    private class Owned(val skuType: String, val purchase: Purchase)

    private val main = Handler(Looper.getMainLooper())

    private fun answer(block: () -> Unit) {
        main.post(block)
    }

    private fun result(ok: Boolean, failCode: Int = BillingResponseCode.ITEM_NOT_OWNED) =
        BillingResult(if (ok) BillingResponseCode.OK else failCode)

    /**
     * Always reports setup OK, whereas the real client can fail to connect.
     */
    fun startConnection(listener: BillingClientStateListener) = answer { listener.onBillingSetupFinished(result(true)) }

    /**
     * Empty here, whereas the real client closes its connection to the Play service.
     */
    fun endConnection() {}

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = answer {
        listener.onSkuDetailsResponse(result(true), products.filter { it.type == params.skuType && it.sku in params.skusList })
    }

    /**
     * The activity is ignored and no purchase screen appears. The returned result is always OK,
     * unlike the real client, which can fail here; only the later listener call tells a paid
     * purchase from a canceled one.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.skuDetails
        val purchase = pending.remove(details.sku)
        answer {
            if (purchase == null) {
                purchasesListener?.onPurchasesUpdated(result(false, BillingResponseCode.USER_CANCELED), null)
            } else {
                addOwnedPurchase(details.type, purchase)
                purchasesListener?.onPurchasesUpdated(result(true), mutableListOf(purchase))
            }
        }
        return result(true)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = answer {
        listener.onAcknowledgePurchaseResponse(result(owned.any { it.purchase.purchaseToken == params.purchaseToken }))
    }

    /** Only in-app products are consumed: they leave the owned list (and stay in the history). */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = answer {
        val item = owned.firstOrNull { it.skuType == SkuType.INAPP && it.purchase.purchaseToken == params.purchaseToken }
        if (item != null) owned.remove(item)
        listener.onConsumeResponse(result(item != null), params.purchaseToken)
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) = answer {
        listener.onPurchaseHistoryResponse(result(true),
            history.filter { it.skuType == skuType }.map { PurchaseHistoryRecord(it.purchase.originalJson, it.purchase.signature) })
    }

    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(result(true), owned.filter { it.skuType == skuType }.map { it.purchase })

    companion object {
        private val products = mutableListOf<SkuDetails>()
        private val pending = mutableMapOf<String, Purchase>()
        private val owned = mutableListOf<Owned>()
        private val history = mutableListOf<Owned>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Registers products that queries and purchase flows can find. */
        fun addSkuDetails(vararg details: SkuDetails) {
            products.addAll(details)
        }

        /** The next purchase flow for the purchase's product delivers it (and it becomes owned). */
        fun setUpPurchase(purchase: Purchase) {
            pending[purchase.sku] = purchase
        }

        /** Makes a purchase owned now, as one made earlier or on another device. */
        fun addOwnedPurchase(skuType: String, purchase: Purchase) {
            owned.add(Owned(skuType, purchase))
            history.add(Owned(skuType, purchase))
        }

        /** Ends a purchase (a lapsed subscription): no longer owned, still in the history. */
        fun expirePurchase(purchaseToken: String) {
            owned.removeAll { it.purchase.purchaseToken == purchaseToken }
        }

        /** Forgets all products and purchases. */
        fun reset() {
            products.clear(); pending.clear(); owned.clear(); history.clear()
        }
    }
}
