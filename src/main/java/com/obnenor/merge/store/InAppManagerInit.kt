/*
 * Subscribes the Koin-provided InAppManager to billing purchases when the Application starts.
 */
package com.obnenor.merge.store

import android.app.Application
import org.koin.android.ext.android.get

fun Application.initInAppManager() {
    val inAppManager = get<InAppManager>()
    inAppManager.listenForPurchases()
}
