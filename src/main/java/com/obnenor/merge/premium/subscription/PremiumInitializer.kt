/*
 * Resolves the subscription controller from Koin and starts it.
 */
package com.obnenor.merge.premium.subscription

import android.app.Application
import org.koin.android.ext.android.getKoin

fun Application.initPremiumController() {
    getKoin().get<SubscriptionController>().start()
}
