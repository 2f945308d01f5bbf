/*
 * A sealed type limits promo destinations to an app package or a URL, so a when over
 * PromoDestination needs no else branch.
 */
package com.obnenor.gandalf.model

/**
 * Where a promo campaign leads: an app's store page or a link.
 */
sealed class PromoDestination

class PromoApp(appBundleId: String) : PromoDestination() {
    val packageName: String = appBundleId
}

class PromoLink(linkUrl: String) : PromoDestination() {
    val url: String = linkUrl
}

/**
 * The dim colour behind a windowed image creative; opacity 0..100, 100 shows it full screen.
 */
class CreativeBackground(val color: String?, val opacity: Int)
