/*
 * Shows a placeholder card flying from a source view towards a destination view inside a full-size
 * overlay added to a container. The with* setters store the views and the container; showFlight
 * then makes a new overlay and posts the work to the container, where a default card fades in at
 * the source's screen position, the source is taken from its parent, and the card moves towards
 * dest's centre while its scale is animated. When the card has faded out, onComplete runs and the
 * overlay is removed. Only one overlay is kept at a time, since each new flight or container
 * change removes the previous one.
 */
package com.obnenor.merge.game.flight

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.obnenor.merge.animation.Callback
import com.obnenor.merge.animation.absolutePosition
import com.obnenor.merge.animation.fadeIn
import com.obnenor.merge.animation.fadeOut
import com.obnenor.merge.animation.growsTo
import com.obnenor.merge.animation.moveX
import com.obnenor.merge.animation.moveY
import com.obnenor.merge.animation.removeFromParent
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.view.GameCardView

class FlyingCardAnimator(private val context: Context) {

  /**
   * These are read when the posted work runs, not when showFlight is called.
   */
  private var source: View? = null
  private var dest: View? = null
  private var container: ViewGroup? = null
  private var overlay: RelativeLayout? = null

  fun withSource(source: View): FlyingCardAnimator {
    this.source = source
    return this
  }

  fun withDest(dest: View): FlyingCardAnimator {
    this.dest = dest
    return this
  }

  fun withContainer(container: ViewGroup): FlyingCardAnimator {
    // Removing first means no overlay is left behind in the previous container.
    removeOverlay()
    this.container = container
    return this
  }

  /**
   * Nulling overlay also makes any flight still waiting in the queue drop itself, through the
   * identity check in showFlight.
   */
  fun removeOverlay() {
    overlay?.apply {
      this.removeAllViews()
      removeFromParent()
    }
    overlay = null
  }

  fun showFlight(onStart: () -> Unit, onComplete: () -> Unit) {
    removeOverlay()
    overlay = RelativeLayout(context)
    val flightOverlay = overlay
    val overlayLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // With no container, nothing is posted: the new overlay is never attached and neither callback
    // runs.
    container?.apply {
      post {
        // A flight replaced or removed before its turn came is dropped, so only the latest flies.
        if (flightOverlay !== this@FlyingCardAnimator.overlay) return@post
        container?.addView(this@FlyingCardAnimator.overlay, overlayLayoutParams)

        // A missing source or dest leaves the empty overlay attached and runs neither callback.
        val source = source ?: return@post
        val dest = dest ?: return@post

        val sourcePos = source.absolutePosition
        val destPos = dest.absolutePosition

        val card = GameCardView(this@FlyingCardAnimator.context).apply {
          applyCard(Card.createDefault())
          val lp = RelativeLayout.LayoutParams(source.width, source.height)
          lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
          lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
          alpha = 0f
          layoutParams = lp
          translationX = sourcePos.x.toFloat()
          translationY = sourcePos.y.toFloat()
        }
        this@FlyingCardAnimator.overlay?.addView(card)
        card.fadeIn(duration = 100, callback = object : Callback {
          override fun onFinished() {
            card.fadeOut(duration = 300, callback = object : Callback {
              override fun onFinished() {
                onComplete()
                // onComplete runs while the overlay is still attached; the overlay is removed
                // right after.
                removeOverlay()
              }

              override fun onStarted() {}
            })
          }

          override fun onStarted() {
            onStart()
            // The source leaves its parent as the card starts appearing, so the card stands in for
            // it.
            source.removeFromParent()
          }
        })
        // Aims the card's centre at dest's centre, e.g. destPos.x=200, dest.width=100,
        // source.width=60 gives 200+50-30=220. The card is not laid out yet, so its size is the
        // source's. The halves use integer division.
        card.moveX(destPos.x.toFloat() + dest.width / 2 - source.width / 2, 400, 17)
        card.moveY(destPos.y.toFloat() + dest.height / 2 - source.height / 2, 400, 17)
        card.growsTo(0.3f, 500)
      }
    }
  }
}
