/*
 * Logs registration and first-payment events through the Facebook app events logger, which is
 * created on first use. The logger is flushed after each event so queued events are sent right
 * away.
 */
package com.obnenor.billing.analytics

import android.content.Context
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency

public class FacebookEventTracker(private val context: Context) {

    private val facebookLogger by lazy { AppEventsLogger.newLogger(context) }

    public fun trackRegistration() {
        facebookLogger.logEvent("fb_mobile_complete_registration")
        facebookLogger.flush()
    }

    public fun trackFirstPayment() {
        // First payment is logged as a zero-amount USD purchase.
        facebookLogger.logPurchase(BigDecimal.ZERO, Currency.getInstance("USD"))
        facebookLogger.flush()
    }
}
