// Stand-in for AppsFlyer ad-revenue's network list (com.appsflyer:adrevenue, not served by a registry).
package com.appsflyer.adrevenue.adnetworks

enum class AppsFlyerAdRevenueWrapperType {
    APPLOVIN
}
