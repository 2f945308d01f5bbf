/*
 * Sends the add-to-cart event to Facebook only. The tracker extension writes the event type and
 * product to the debug log and then delegates to the FacebookManager extension, which puts the
 * product id, type and currency into a bundle.
 */
package com.obnenor.merge.analytics.purchase

import android.os.Bundle

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.FacebookManager
import com.obnenor.merge.analytics.model.StoreProduct
import com.facebook.appevents.AppEventsConstants

import timber.log.Timber

/**
 * для события AddToCart используется только Facebook
 * */
fun AnalyticsTracker.trackAddToCartEvent(event: PurchaseEventType, product: StoreProduct) {
  Timber.d("AnalyticsEvent: [FacebookAddToCard] event=$event | product=$product")
  facebookManager.trackAddToCartEvent(product)
}

internal fun FacebookManager.trackAddToCartEvent(product: StoreProduct) {
  val params = Bundle()
  params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.id)
  params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, product.type)
  params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, product.currency)
  // The price is passed as the event's value to sum, separate from the bundle parameters.
  logger.logEvent("fb_mobile_add_to_cart", product.price, params)
}
