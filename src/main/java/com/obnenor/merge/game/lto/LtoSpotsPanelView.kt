/*
 * Panel that shows one badge per known spot when an offer targets that spot and hides it
 * otherwise. Init inflates the layout before the spot map is built from it, and badge clicks go to
 * the replaceable onLimitedOfferClick, which only logs until a caller assigns it.
 */
package com.obnenor.merge.game.lto

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.game.R
import com.obnenor.gandalf.utils.Logger

class LtoSpotsPanelView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    init {
        setWillNotDraw(false)

        inflate(context, R.layout.view_lto_map__spots_panel, this)
    }

    /**
     * Initializers run in declaration order, so the init block has already inflated the badge this
     * lookup needs.
     */
    private val badgesBySpot = mapOf(
        CampaignEvent.SPOT_RIGHT_TOP to findViewById<LtoBadgeView>(R.id.ltoBadgeRightTop)
    )

    fun setupOffersViews(offers: List<LtoInfo>) {
        badgesBySpot.forEach { (spot, view) ->
            val offerInfo = offers.firstOrNull { it.spot == spot.key }
            if (offerInfo == null) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
                view.setOfferInfo(offerInfo)
                // Reads onLimitedOfferClick at click time, so later assignments still apply.
                view.setOnClickListener { onLimitedOfferClick(spot) }
            }
        }
    }

    var onLimitedOfferClick: (CampaignEvent) -> Unit = DefaultOfferClickHandler

    private object DefaultOfferClickHandler : (CampaignEvent) -> Unit {
        override fun invoke(event: CampaignEvent) {
            logMissingClick(event)
        }

        private fun logMissingClick(event: CampaignEvent) {
            Logger.debug("no lto click listener")
        }
    }
}
