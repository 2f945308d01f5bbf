// Stand-in for AppsFlyer's ad-revenue add-on (com.appsflyer:adrevenue, not served by a registry): it keeps
// the networks it is initialized for; there is no AppsFlyer server here to report ad revenue to.
package com.appsflyer.adrevenue

import android.app.Application
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdRevenueWrapperType

class AppsFlyerAdRevenue private constructor(val networks: Set<AppsFlyerAdRevenueWrapperType>) {

    class Builder(private val application: Application) {
        private val networks = mutableSetOf<AppsFlyerAdRevenueWrapperType>()
        fun addNetworks(vararg types: AppsFlyerAdRevenueWrapperType) = apply { networks.addAll(types) }
        fun build() = AppsFlyerAdRevenue(networks)
    }

    companion object {
        var instance: AppsFlyerAdRevenue? = null
            private set

        @JvmStatic
        fun initialize(adRevenue: AppsFlyerAdRevenue) {
            instance = adRevenue
        }
    }
}
