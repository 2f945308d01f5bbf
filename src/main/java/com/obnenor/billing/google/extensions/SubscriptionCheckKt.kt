package com.obnenor.billing.google.extensions

import com.obnenor.billing.model.ProductType2

/**
 * True only for Subscription; every other product type counts as non-subscription.
 */
val ProductType2.isSubscription get() = this == ProductType2.Subscription
