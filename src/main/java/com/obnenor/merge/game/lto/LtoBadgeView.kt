/*
 * Shows one badge image for an offer: the view inflates its own badge layout into itself, and
 * setOfferInfo loads the offer's badge creative, with its placeholder, into that layout's image
 * view.
 */
package com.obnenor.merge.game.lto

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.popup.ImageLoading
import com.obnenor.merge.game.R

class LtoBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_lto_map__badge, this)

        // Lets this FrameLayout run its own drawing pass, which ViewGroups skip by default.
        setWillNotDraw(false)
    }

    fun setOfferInfo(offer: LtoInfo) {
        val creative = offer.badgeCreative
        val iconView = findViewById<ImageView>(R.id.imageView)
        ImageLoading.loadImage(context, iconView, creative.image, creative.placeholder)
    }
}
