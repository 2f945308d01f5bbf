/*
 * Loads product details for a list of ids and reports them as a ProductsResult with a readable
 * response name. It must be started through loadProducts, which sets the ids that execute reads.
 * The result is delivered once, and the listener is then removed. A null result from a connection
 * error is replaced by a shared empty result.
 */
package com.obnenor.billing.google.purchases

import androidx.annotation.MainThread
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.obnenor.billing.google.BillingConnector
import com.obnenor.billing.google.extensions.queryProductsAsync
import com.obnenor.billing.google.orders.asProduct
import com.obnenor.billing.model.ProductsResult

class QueryProductsTask(billingClientConnector: BillingConnector)
    : BillingTask<ProductsResult>(billingClientConnector) {

    companion object {
        private val emptyResult = ProductsResult(
            false,
            null,
            null,
            "Unknown"
        )

        fun getEmptyResult(): ProductsResult = emptyResult
    }

    /**
     * Calling start directly, without loadProducts, leaves this uninitialised, so execute throws
     * when it reads it.
     */
    private lateinit var productIds: List<String>
    private var isSubscription: Boolean = true

    override fun execute(billingClient: BillingClient) {
        billingClient.queryProductsAsync(productIds, isSubscription) { result, products ->
            val responseName = when(result.responseCode) {
                BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
                BillingResponseCode.OK -> "OK"
                BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
                BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
                BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
                BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
                BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                BillingResponseCode.ERROR -> "ERROR"
                BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
                BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
                BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
                else -> result.debugMessage ?: getEmptyResult().message
            }
            // success is true only for OK. A null product list stays null rather than becoming
            // empty, and each present entry is converted with asProduct.
            complete(
                ProductsResult(
                    success = result.responseCode == BillingResponseCode.OK,
                    products = products?.map { it.asProduct() },
                    message = result.debugMessage,
                    responseName = responseName
                )
            )
            finishTask()
        }
    }

    override fun complete(result: ProductsResult?) {
        // Callers therefore never receive null, even after onError or onDisconnected, which pass
        // null here.
        if (result == null) super.complete(emptyResult) else super.complete(result)
    }

    @MainThread
    fun loadProducts(
        productIds: List<String>,
        isSubscription: Boolean,
        callback: (ProductsResult?) -> Unit
    ) {
        this.productIds = productIds
        this.isSubscription = isSubscription
        start(callback)
    }
}
