/*
 * Event payloads for analytics, each holding the data to report plus a creation time in epoch
 * seconds. The three simple events take now() as a default argument. The impression and purchase
 * events take the time explicitly and offer create() factories that stamp the current time, so an
 * event can still be built with a given time. Impression data turns a raw map into text values for
 * reporting.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.model.Impression

// The analytics events queued in EventsMap and sent with the store method; time in epoch seconds.

private fun now() = System.currentTimeMillis() / 1000

/**
 * The default is evaluated at each construction, so each event gets its own time unless one is
 * passed in.
 */
class SimpleAnalyticsEvent(val subscriptionStatus: String, val inAppStatus: String, val time: Long = now())

class CustomSessionEvent(val name: String, val sessionId: String, val params: Map<String, Any>?, val time: Long = now())

class InvalidNativeElementEvent(val elementId: String, val layoutIds: List<String>?, val time: Long = now())

class CampaignImpressionEvent(val impression: Impression, val subscriptionStatus: String, val inAppStatus: String, val time: Long) {
    companion object {
        fun create(impression: Impression, subscriptionStatus: String, inAppStatus: String) =
            CampaignImpressionEvent(impression, subscriptionStatus, inAppStatus, now())
    }
}

class AdsImpressionEvent(val impression: Impression, val data: ImpressionData?, val subscriptionStatus: String, val inAppStatus: String, val time: Long) {
    companion object {
        fun create(impression: Impression, data: ImpressionData?, subscriptionStatus: String, inAppStatus: String) =
            AdsImpressionEvent(impression, data, subscriptionStatus, inAppStatus, now())
    }
}

class ImpressionFailEvent(val impression: Impression, val reason: String, val subscriptionStatus: String, val inAppStatus: String, val time: Long) {
    companion object {
        fun create(impression: Impression, reason: String, subscriptionStatus: String, inAppStatus: String) =
            ImpressionFailEvent(impression, reason, subscriptionStatus, inAppStatus, now())
    }
}

class ProductPurchaseEvent(val impression: Impression, val product: ProductInfo, val subscriptionStatus: String, val inAppStatus: String, val time: Long) {
    companion object {
        fun create(impression: Impression, product: ProductInfo, subscriptionStatus: String, inAppStatus: String) =
            ProductPurchaseEvent(impression, product, subscriptionStatus, inAppStatus, now())
    }
}

/**
 * The data of an ad impression, values as text.
 */
open class ImpressionData(val params: Map<String, String>) {
    companion object {
        /**
         * Every value is turned into text with toString, so the number 0.5 becomes "0.5" and
         * nested objects become their own text.
         */
        fun createFromMap(map: Map<String, Any>) = ImpressionData(map.mapValues { it.value.toString() })
    }
}

/**
 * Mediated ad impression data, with its ad unit and network.
 */
class ApplovinImpressionData(params: Map<String, String>, val adUnitId: String?, val networkName: String?) : ImpressionData(params) {
    companion object {
        /**
         * The ad unit and network are also copied into their own fields from the adUnitId and
         * networkName keys. A missing key gives null, and both entries also stay in params.
         */
        fun createFromMap(map: Map<String, Any>) = ApplovinImpressionData(
            map.mapValues { it.value.toString() },
            map[ImpressionDataParam.AD_UNIT_ID.key]?.toString(),
            map[ImpressionDataParam.NETWORK_NAME.key]?.toString()
        )
    }
}
