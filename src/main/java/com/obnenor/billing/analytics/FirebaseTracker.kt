package com.obnenor.billing.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The analytics instance is created only when firebase is first read.
 */
public class FirebaseTracker(private val context: Context) {

    private val firebase by lazy { FirebaseAnalytics.getInstance(context) }
}
