/*
 * Creates the Firebase Analytics instance in init and forwards events to it, with names and bundle
 * keys sanitized by the AnalyticsUtils helpers.
 */
package com.obnenor.merge.analytics

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.FirebaseApp

internal class FirebaseManager(private val app : Application) {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init() {
        // The default FirebaseApp is initialized before getInstance, which needs it.
        FirebaseApp.initializeApp(app)
        firebaseAnalytics = FirebaseAnalytics.getInstance(app)
    }

    fun logEvent(name: String, bundle: Bundle?) {
        // Events logged before init() are dropped, and names and keys are sanitized first.
        firebaseAnalytics?.logEvent(name.toFirebaseName(), bundle?.toFirebaseBundle())
    }
}
