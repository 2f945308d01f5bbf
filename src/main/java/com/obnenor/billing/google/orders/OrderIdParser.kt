/*
 * Splits a Purchase order id into a base and an order number, and returns null for empty or
 * unparsable ids.
 */
package com.obnenor.billing.google.orders

import com.android.billingclient.api.Purchase

internal fun Purchase.parseOrderId(): OrderId? = parseOrderIdString(orderId)

internal fun parseOrderIdString(orderId: String?): OrderId? {
    try {
        if (orderId.isNullOrEmpty()) return null
        var number = 1

        // Renewal orders end with "..N", where N = 0 is the second order.
        val start = orderId.lastIndexOf("..")
        val base: String
        if (start == -1) {
            base = orderId
        } else {
            base = orderId.substring(0, start)
            // For example, "abc..0" gives base "abc" and number 2, and "abc..3" gives 5. A
            // non-numeric suffix throws, which yields null.
            number = orderId.substring(start + 2).toInt() + 2
        }
        return OrderId(orderId, base, number)
    } catch (e: Exception) {
        return null
    }
}
