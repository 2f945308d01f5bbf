package com.obnenor.billing.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The analytics instance is created with the tracker.
 */
public class FirebaseTracker(private val context: Context) {

    private val firebase = FirebaseAnalytics.getInstance(context)
}
