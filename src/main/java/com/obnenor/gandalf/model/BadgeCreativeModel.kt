/*
 * Gson target pairing a badge type string with its parsed BadgeCreativeInfo.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class BadgeCreativeModel {
    @SerializedName("type")
    lateinit var type: String
    @SerializedName("info")
    lateinit var info: BadgeCreativeInfo
}
