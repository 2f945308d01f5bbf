package com.obnenor.merge.analytics

import android.annotation.SuppressLint
import android.app.Application
import android.os.Bundle
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.merge.animation.onConsentApproved
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.d_2

internal class AnalyticsTracker2(private val app : Application, private val gdpr: ConsentManager) {

    /**
     * Set in init(). Calling logEvent before init throws UninitializedPropertyAccessException.
     */
    lateinit var logger : AppEventsLogger

    @SuppressLint("CheckResult")
    fun init() {
        if (debugEnabled) {
            d_2.c(LoggingBehavior.APP_EVENTS)
            d_2.H(true)
        }

        logger = AppEventsLogger.newLogger(app)

        // Without consent yet, the same two calls are deferred until consent is approved.
        if (gdpr.isGranted()) {
            d_2.G(true)
            d_2.F(true)
        } else {
            gdpr.onConsentApproved {
                d_2.G(true)
                d_2.F(true)
            }
        }
    }

    fun logEvent(event: String, bundle: Bundle?) {
        logger.logEvent(event, bundle)
    }
}
