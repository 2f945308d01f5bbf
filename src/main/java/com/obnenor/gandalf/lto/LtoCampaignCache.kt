/*
 * Stores the active LtoInfo list as JSON in a "campaigns" folder under the app cache directory,
 * using a Gson set up to restore campaign, creative and promo destination subclasses. On
 * construction it deletes the "lto" file if it has grown too large. Load and save then go through
 * JsonFileStore under that same "lto" name. A null load result reads as an empty list.
 */
package com.obnenor.gandalf.lto

import android.content.Context
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.LtoCacheModel
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.PlayableCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.utils.JsonFileStore
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.obnenor.gandalf.utils.appendPath
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

internal class LtoCampaignCache(context: Context) : JsonFileStore(context.cacheDir.absolutePath.appendPath("campaigns")) {
    override val gson: Gson = buildGson()

    init {
        // Runs once per construction, before any load or save made through this instance.
        trimOversizedCache()
    }

    private fun buildGson() : Gson {
        // Picks the LtoCampaign subclass from the "campaignType" field, matched against each
        // CampaignType rawValue.
        val campaignAdapter = RuntimeTypeAdapterFactory
            .of(LtoCampaign::class.java, "campaignType")
            .registerSubtype(LtoInAppCampaign::class.java, CampaignType.LTO_INAPP.rawValue)
            .registerSubtype(LtoSubscriptionCampaign::class.java, CampaignType.LTO_SUBSCRIPTION.rawValue)
            .registerSubtype(LtoPromoCampaign::class.java, CampaignType.LTO_CROSS_PROMO.rawValue)
        // Creatives are chosen by a "type" field with fixed labels, as are promo destinations
        // below.
        val creativeAdapter = RuntimeTypeAdapterFactory
            .of(Creative::class.java, "type")
            .registerSubtype(CustomCreative::class.java, "custom")
            .registerSubtype(ImageCreative::class.java, "image")
            .registerSubtype(SystemAlertCreative::class.java, "alert")
            .registerSubtype(PlayableCreative::class.java, "playable")
        val linkAdapter = RuntimeTypeAdapterFactory
            .of(PromoDestination::class.java, "type")
            .registerSubtype(PromoApp::class.java, "app")
            .registerSubtype(PromoLink::class.java, "link")

        return GsonBuilder().registerTypeAdapterFactory(campaignAdapter)
            .registerTypeAdapterFactory(creativeAdapter)
            .registerTypeAdapterFactory(linkAdapter)
            .create()
    }

    // Deletes the cached offers file once it grows beyond 1024 KB
    private fun trimOversizedCache() {
        val fileName = directory.path.appendPath("lto")
        val file = File(fileName)
        // Integer division means 1,049,600 bytes gives 1025 and the file is deleted, while
        // 1,049,599 bytes gives 1024 and it is kept; a missing file has length 0.
        if (file.length() / 1024 > 1024) {
            file.delete()
        }
    }

    fun loadActiveOffers() : List<LtoInfo> {
        // A null model or a null ltoState yields an empty list.
        return loadFromFile(LtoCacheModel::class.java, "lto")?.ltoState ?: listOf()
    }

    fun saveActiveOffers(activeOffers: List<LtoInfo>) {
        // Wraps the list in LtoCacheModel so it is saved under the same "lto" name that load
        // reads.
        saveToFile(LtoCacheModel(activeOffers), "lto")
    }
}
