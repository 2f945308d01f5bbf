/*
 * Card that shows an optional icon, a message and an optional action button from a PopoverConfig,
 * and places itself vertically relative to an anchor view. It starts invisible and fills in its
 * content only in onLayout when its bounds changed, so popoverConfig must be set before that
 * layout pass, for example before DimmedOverlay.showPopover adds it. Binding sets translationY
 * from the anchor's absolute position and the popover's own height, then makes it visible and
 * plays the jelly animation. PopoverConfig is a read-only snapshot created by its nested builder.
 */
package com.obnenor.merge.game.actions.position

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.obnenor.merge.game.R
import com.obnenor.merge.animation.absolutePosition
import com.obnenor.merge.animation.jellyBothAxis

/**
 * Popover shown inside a [DimmedOverlay] next to its anchor view.
 * */
class Popover(
    context: Context
) : FrameLayout(context) {

    init {
        initView()
    }

    /**
     * Read only at bind time. A change after layout shows up only on a later layout whose bounds
     * changed.
     */
    var popoverConfig: PopoverConfig? = null

    private fun initView() {
        // Kept hidden until bindContent has positioned it, so it never appears at its untranslated
        // position.
        visibility = View.INVISIBLE
        View.inflate(context, R.layout.popover_layout, this)
    }

    /**
     * Used when the popover is added without explicit params: full width and content height.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // changed is false when a relayout keeps the same bounds, so content is not rebound and
        // the animation is not replayed.
        if (changed) {
            bindContent()
        }
    }

    private fun bindContent() {
        clearAnimation()

        if (popoverConfig?.icon != null) {
            findViewById<ImageView>(R.id.imgTopIcon).apply {
                isVisible = true
                setImageDrawable(popoverConfig?.icon)
            }
        } else {
            findViewById<ImageView>(R.id.imgTopIcon).apply {
                isVisible = false
                setImageDrawable(null)
            }
        }

        // With no config or no message, the text is set to null and the TextView shows nothing.
        findViewById<TextView>(R.id.tvMessage).text = popoverConfig?.message

        // The button is shown only when a title exists; the listener alone never makes it visible.
        val actionTitle = popoverConfig?.actionTitle
        if (actionTitle != null) {
            findViewById<Button>(R.id.btnAction).apply {
                isVisible = true
                text = actionTitle
                setOnClickListener(popoverConfig?.actionListener)
            }
        } else {
            findViewById<Button>(R.id.btnAction).apply {
                isVisible = false
                setOnClickListener(null)
            }
        }

        // Without an anchor, translationY keeps its previous value.
        popoverConfig?.anchorView?.let { anchor ->
            val pos = anchor.absolutePosition
            val y = pos.y
            val targetHeight = anchor.height

            // A null placement is handled like ABOVE. Example for ABOVE: anchor y 800, popover
            // height 200 and a gap dimension of 8 px give 800 - 200 - 8 = 592. For CENTER, integer
            // halves are used: anchor height 101 and popover height 200 give 800 + 50 - 100 = 750.
            val translationY = when (popoverConfig?.placement) {
                Placement.ABOVE, null -> {
                    y - this.height - resources.getDimension(R.dimen.popoverElevation)
                }
                Placement.CENTER -> {
                    (y + (targetHeight / 2).toFloat()) - (this.height / 2).toFloat()
                }
                Placement.BELOW -> {
                    y.toFloat() + targetHeight + resources.getDimension(R.dimen.popoverElevation)
                }
            }

            this.translationY = translationY
        }

        this.visibility = View.VISIBLE
        this.jellyBothAxis(size = 1.2f)
    }

    /**
     * Copies the builder's values once, so later builder calls don't change an existing config.
     */
    class PopoverConfig(builder: PopoverConfigBuilder) {
        val anchorView: View? = builder.anchor
        val placement: Placement? = builder.placement
        val icon = builder.icon
        val message = builder.message
        val actionTitle = builder.title
        val actionListener: View.OnClickListener? = builder.listener

        class PopoverConfigBuilder {
            var anchor: View? = null
                private set
            var placement: Placement? = null
                private set
            var icon: Drawable? = null
                private set
            var message: String? = null
                private set
            var title: String? = null
                private set
            var listener: View.OnClickListener? = null
                private set

            /**
             * Placement defaults to ABOVE, but an explicit null is also accepted and bindContent
             * treats it as ABOVE.
             */
            fun setAnchorAndPlacement(anchor: View?, placement: Placement? = Placement.ABOVE): PopoverConfigBuilder {
                this.anchor = anchor
                this.placement = placement
                return this
            }

            fun setIcon(icon: Drawable?): PopoverConfigBuilder {
                this.icon = icon
                return this
            }

            fun setMessage(message: String?): PopoverConfigBuilder {
                this.message = message
                return this
            }

            fun setTitle(title: String): PopoverConfigBuilder {
                this.title = title
                return this
            }

            /**
             * The listener is only attached when a title has also been set.
             */
            fun setListener(listener: View.OnClickListener): PopoverConfigBuilder {
                this.listener = listener
                return this
            }

            fun build() = PopoverConfig(this)
        }
    }

    enum class Placement {
        ABOVE,
        CENTER,
        BELOW
    }
}
