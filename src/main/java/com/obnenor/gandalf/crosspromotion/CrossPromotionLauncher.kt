/*
 * Opens a store page for a promoted package through the AppsFlyer cross-promotion helper, sending
 * the impression's fields as text metadata together with the client id.
 */
package com.obnenor.gandalf.crosspromotion

import android.content.Context
import com.obnenor.gandalf.model.Impression
import com.appsflyer.share.CrossPromotionHelper

internal object CrossPromotionLauncher {

    fun openStore(
        context: Context,
        packageName: String,
        campaignName: String,
        clientId: String,
        impression: Impression?
    ) {
        // Without an impression the metadata starts empty, and the mutable copy lets af_sub1 be
        // added.
        val metadata = impression?.let(ImpressionMapper::toMap)?.toMutableMap()
            ?: mutableMapOf()
        metadata["af_sub1"] = clientId
        trackAndOpenStore(context, packageName, campaignName, metadata)
    }

    private fun trackAndOpenStore(
        context: Context,
        packageName: String,
        campaignName: String,
        metadata: Map<String, String>
    ) {
        CrossPromotionHelper.trackAndOpenStore(context, packageName, campaignName, metadata)
    }
}
