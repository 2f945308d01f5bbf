/*
 * Starts the Flurry agent once consent is granted and forwards events to it. Parameters are passed
 * as a string map when a bundle is given. logEvent does not wait for consent.
 */
package com.obnenor.merge.analytics

import android.app.Application
import android.os.Bundle
import android.util.Log
import com.obnenor.core.consent.ConsentManager
import com.obnenor.merge.animation.bundleToMap
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.core.consent.whenGranted
import com.flurry.android.FlurryAgent

internal class FlurryManager(
        private val app : Application,
        private val gdpr: ConsentManager)
{
    /**
     * Flurry is built only after consent is approved, with uncaught-exception capture off.
     */
    fun initFlurry() = gdpr.whenGranted {

        // debugEnabled is the constant false, so agent logging stays off.
        FlurryAgent.Builder()
                .withLogEnabled(debugEnabled)
                .withCaptureUncaughtExceptions(false)
                .withLogLevel(Log.VERBOSE)
                .build(app, "YOUR_FLURRY_API_KEY");
    }

    fun logEvent(name: String, bundle: Bundle?) {
        // A null bundle logs the bare name. A bundle holding a null value makes bundleToMap throw.
        if (bundle == null) {
            FlurryAgent.logEvent(name)
        } else {
            // Every bundle value is passed to Flurry as a string.
            FlurryAgent.logEvent(name, bundle.bundleToMap { it.toString() })
        }
    }
}
