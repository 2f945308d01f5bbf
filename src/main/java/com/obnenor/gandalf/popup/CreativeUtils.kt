/*
 * Extension helpers map campaign creatives to popup data: alert creatives become AlertInfo,
 * background opacity is scaled to an alpha, and image creatives are judged fullscreen.
 * loadImageResource fetches a URL through Glide into a SizedBitmapTarget and hands the decoded
 * Bitmap to a callback.
 */
package com.obnenor.gandalf.popup

import android.content.Context
import android.graphics.Bitmap
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.Transition

internal fun Campaign.isPromoCampaign(): Boolean = this is PromoCampaign

fun NotificationAlertCreative.alertInfo() = AlertInfo(
    title, message, closeBtn, null
)

fun SystemAlertCreative.alertInfo() = AlertInfo(
    title, message, closeBtn, actionBtn
)

/**
 * Scales opacity from percent to 0..255; with integer opacity, 50 gives 12750 / 100 = 127.
 */
fun CreativeBackground.alpha() = opacity * 255 / 100

fun ImageCreative.isFullscreen(): Boolean {
    return background == null || background?.opacity == 100
}

fun Context.loadImageResource(
    imageUrl: String,
    result: (Bitmap) -> Unit
) {
    Glide
        .with(this)
        .asBitmap()
        .load(imageUrl)
        .into(object : SizedBitmapTarget() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?)
               = result(resource)}

            )
}
