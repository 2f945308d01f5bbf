/*
 * Gson-mapped badge settings. Each JSON key binds through @SerializedName, so "text" fills
 * labelText and "value" fills attributes.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class BadgeCreativeInfo {
    @SerializedName("is_timer_hidden")
    var isTimerHidden: Boolean = false
    @SerializedName("last_minutes_timer")
    var lastMinutesTimer: Int? = null
    @SerializedName("image")
    var image: String? = null
    @SerializedName("title")
    var title: String? = null
    @SerializedName("text")
    var labelText: String? = null
    @SerializedName("tag")
    lateinit var tag: String
    @SerializedName("value")
    var attributes: Map<String, Any>? = null
}
