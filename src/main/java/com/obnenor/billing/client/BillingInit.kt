/*
 * Adds an init shortcut on BillingManager. It forwards the caller's config block to initialize and
 * fixes the engine factory, so callers never pick a billing engine.
 */
package com.obnenor.billing.client

import android.app.Application
import androidx.annotation.MainThread
import com.obnenor.billing.google.GooglePlayBilling

/**
 * Must run on the main thread; it always supplies a Google Play engine built from the app and the
 * config.
 */
@MainThread
fun BillingManager.init(
    app: Application,
    initializer: BillingConfig.() -> Unit
) {
    initialize(app,
        initializer = initializer,
        billingEngineCreator = {
            GooglePlayBilling(app, it)
        })
}
