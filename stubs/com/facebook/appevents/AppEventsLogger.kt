// Stand-in for Facebook's AppEventsLogger (facebook-core: the served builds need a Facebook app id and the
// old support libraries). It queues the logged events and hands them to `flushed` on flush(); nothing is sent.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {

    /**
     * Each logger has its own queue here, so flush() moves only its own events, where the real SDK
     * queues the events of all loggers together.
     */
    private val queue = mutableListOf<String>()

    fun logEvent(eventName: String) {
        queue.add(eventName)
    }

    fun logEvent(eventName: String, parameters: Bundle?) {
        queue.add("$eventName ${parameters.describe()}")
    }

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
        queue.add("$eventName $valueToSum ${parameters.describe()}")
    }

    private fun Bundle?.describe() = this?.keySet()?.associateWith { get(it) } ?: emptyMap<String, Any?>()

    fun logPurchase(amount: BigDecimal, currency: Currency) {
        queue.add("fb_mobile_purchase $amount ${currency.currencyCode}")
    }

    fun flush() {
        flushed.addAll(queue)
        queue.clear()
    }

    companion object {
        /** Every event flushed in this process, oldest first. */
        val flushed = mutableListOf<String>()

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
