/*
 * Reads and writes the two extras shared by alarm, job and activity intents: a deeplink source
 * string and the notification type.
 */
package com.obnenor.merge.notifications

import android.content.Intent
import android.os.Bundle
import kotlin.collections.getOrNull

private const val intentKeyDeeplinkSource = "deeplink_source"

private const val intentKeyNotificationType = "notification"

fun Bundle.getDeeplinkSource(): String? {
    return getString(intentKeyDeeplinkSource)
}

fun Intent.getDeeplinkSource(): String? {
    return extras?.getDeeplinkSource()
}

/**
 * The type is stored as its enum ordinal. A missing key or -1 gives getOrNull an invalid index and
 * so returns null. Reordering the enum changes what stored ordinals mean.
 */
fun Bundle.getNotificationType(): NotificationType? {
    val type = getInt(intentKeyNotificationType, -1)
    return NotificationType.values().getOrNull(type)
}

fun Intent.getNotificationType(): NotificationType? {
    return extras?.getNotificationType()
}

fun Intent.putDeeplinkSource(source: String?) {
    putExtra(intentKeyDeeplinkSource, source)
}

fun Intent.putNotificationType(type: NotificationType?) {
    putExtra(intentKeyNotificationType, type?.ordinal ?: -1)
}
