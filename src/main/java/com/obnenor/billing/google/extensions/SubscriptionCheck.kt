/*
 * True only when the product type equals ProductType.Subscription.
 */
package com.obnenor.billing.google.extensions

import com.obnenor.billing.model.ProductType

val ProductType.isSubscription get() = this == ProductType.Subscription
