/*
 * Loads a URL into an ImageView with Glide, showing a placeholder decoded from an asset file while
 * it loads. A missing or unreadable placeholder is only logged, so loading goes on without one.
 */
package com.obnenor.gandalf.popup

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.obnenor.gandalf.utils.Logger

class ImageLoading {
    companion object {
        fun loadImage(context: Context, imageView: ImageView, url: String?, placeholderPath: String?) {
            var placeholder: Drawable? = null
            try {
                // placeholder stays null when the asset can't be opened.
                context.assets.open(placeholderPath).use { stream -> placeholder = Drawable.createFromStream(stream, null) }
            } catch (e: Exception) {
                Logger.error("Can't find placeholder image file: ${placeholderPath}", e)
            }
                    Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .placeholder(placeholder)
                            .signature(com.bumptech.glide.signature.ObjectKey(url ?: ""))
                            .into(imageView)
        }
    }
}
