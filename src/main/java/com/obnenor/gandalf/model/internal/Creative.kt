/*
 * Turns a parsed CreativeModel into one of the sealed Creative kinds, checking the fields each
 * kind needs. CreativeModel is the single union of all fields, and createFromModel picks the kind
 * by its type string.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.CreativeBackground

/**
 * What a campaign shows. The kind comes from CreativeModel.type: custom (an app screen), image,
 * alert, notification or playable.
 */
sealed class Creative {
    companion object {
        /**
         * null for an unknown kind or a kind missing a field it needs.
         */
        fun createFromModel(model: CreativeModel): Creative? = with(model) {
            // type is matched exactly, so Image or a null type gives null. An alert without
            // closeBtn gives null, an image needs no field at all, and custom without attributes
            // gets an empty map.
            when (type) {
                "custom" -> CustomCreative(screenId ?: return null, attributes.orEmpty())
                "image" -> ImageCreative(portrait, showButtonTimeout, background)
                "alert" -> SystemAlertCreative(title, message ?: return null, closeBtn ?: return null, actionBtn)
                "notification" -> NotificationAlertCreative(title, message ?: return null, closeBtn ?: return null)
                "playable" -> PlayableCreative(url ?: return null)
                else -> null
            }
        }
    }
}

class CustomCreative(val screenId: String, val attributes: Map<String, Any>) : Creative()

/**
 * showButtonTimeout: seconds before the close button shows.
 */
class ImageCreative(val portrait: String?, val showButtonTimeout: Int?, val background: CreativeBackground?) : Creative()

class SystemAlertCreative(val title: String?, val message: String, val closeBtn: String, val actionBtn: String?) : Creative()

class NotificationAlertCreative(val title: String?, val message: String, val closeBtn: String) : Creative()

class PlayableCreative(val url: String) : Creative()

/**
 * Union of every kind's fields as Gson reads them; each kind uses its own subset.
 */
class CreativeModel {
    var type: String? = null
    var screenId: String? = null
    var attributes: Map<String, Any>? = null
    var portrait: String? = null
    var showButtonTimeout: Int? = null
    var background: CreativeBackground? = null
    var title: String? = null
    var message: String? = null
    var closeBtn: String? = null
    var actionBtn: String? = null
    var url: String? = null
}
