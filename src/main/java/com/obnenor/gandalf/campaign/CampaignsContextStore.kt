/*
 * Saves and loads one CampaignsContext through JsonFileStore with Gson, under the fixed key
 * "context" in a campaigns folder of the app's cache directory; the getter returns a nullable
 * value.
 */
package com.obnenor.gandalf.campaign

import android.content.Context

import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.utils.JsonFileStore
import com.obnenor.gandalf.utils.appendPath
import com.google.gson.Gson

internal class CampaignsContextStore(context: Context) :
    JsonFileStore(context.cacheDir.absolutePath.appendPath("campaigns")) {

    override val gson: Gson = Gson()

    fun getContext(): CampaignsContext? {
        return loadFromFile(CampaignsContext::class.java, "context")
    }

    fun setContext(context: CampaignsContext) {
        saveToFile(context, "context")
    }
}
