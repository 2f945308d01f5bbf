/*
 * Holds the settings filled in by the initializer lambda given to BillingManager.initialize; store
 * and conversionListener are vals, so only the var fields can be set there.
 */
package com.obnenor.billing.client

import com.appsflyer.AppsFlyerConversionListener

class BillingConfig {

    var debugMode = false
    var userId: String? = null
    var publicKey: String = ""
    val store: StoreType = StoreType.Google
    var orderPrefix: String = ""
    // Assigned values are ignored; the flag keeps its default.
    var autoConnect: Boolean = false
        set(value) {}
    val conversionListener: AppsFlyerConversionListener? = null
    var appsFlyerDevKey = ""

    /**
     * Always true as written, since store is a val fixed to Google.
     */
    val isGoogleStore: Boolean
        get() = store == StoreType.Google

    val hasOrderPrefix: Boolean
        get() = orderPrefix.isNotEmpty()
}
