/*
 * Sets up Facebook app event logging and forwards events to it, so init must run before logEvent.
 * init turns on verbose app-event logs when debugEnabled is set and creates the logger. It then
 * enables automatic event logging and advertiser ID collection, either at once or after consent is
 * granted. logEvent passes names and bundles through unchanged.
 */
package com.obnenor.merge.analytics

import android.annotation.SuppressLint
import android.app.Application
import android.os.Bundle
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.core.consent.whenGranted
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.FacebookSdk

internal class FacebookManager(private val app : Application, private val gdpr: ConsentManager) {

    /**
     * Set in init(). Calling logEvent before init throws UninitializedPropertyAccessException.
     */
    lateinit var logger : AppEventsLogger

    @SuppressLint("CheckResult")
    fun init() {
        if (debugEnabled) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.setIsDebugEnabled(true)
        }

        // The logger is created whatever the consent state, so explicit logEvent calls work before
        // consent; only automatic logging and ID collection wait.
        logger = AppEventsLogger.newLogger(app)

        // Without consent yet, the same two calls are deferred until consent is approved.
        if (gdpr.isGranted()) {
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        } else {
            gdpr.whenGranted {
                FacebookSdk.setAutoLogAppEventsEnabled(true)
                FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            }
        }
    }

    fun logEvent(event: String, bundle: Bundle?) {
        logger.logEvent(event, bundle)
    }
}
