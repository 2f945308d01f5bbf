/*
 * Holds two cards in a 35:10 box and plays the swap that shows a new current and next card. During
 * a swap the front card slides off to the right and is refilled at its resting offset. The back
 * card slides to the front position, is refilled with the next card, re-enters from the left and
 * fades in, and the listener is called when that fade ends.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.obnenor.merge.animation.Callback
import com.obnenor.merge.animation.fadeIn
import com.obnenor.merge.animation.moveX
import com.obnenor.merge.game.cards.Card

class StackFlow @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?
) : AspectRatioLayout(context, attrs) {

  private val frontCard: GameCardView
  private val backCard: GameCardView

  /**
   * These are the resting x offsets. frontCardX is recomputed on each size change, and backCardX
   * stays at zero.
   */
  private var frontCardX = 0F
  private var backCardX = 0F

  init {
    frontCard = GameCardView(context).also {
      it.layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT
      )
      // Both cards stay hidden until the first swap fills them.
      it.visibility = View.INVISIBLE
    }
    backCard = GameCardView(context).also {
      it.layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT
      )
      it.visibility = View.INVISIBLE
      it.showShadow()
    }
    addCards()
  }

  // The front card is added last so it is drawn on top
  private fun addCards() {
    addView(backCard)
    addView(frontCard)
  }

  private fun applyCardOffsets() {
    backCard.translationX = backCardX
    frontCard.translationX = frontCardX
  }

  // Slides the front card out and the back card into its place, then refills both
  fun animateSwap(current: Card?, next: Card?, listener: Callback) {
    frontCard.clearAnimation()
    frontCard.moveX(width.toFloat(), 300, callback = object : Callback {
      override fun onFinished() {
        post {
          frontCard.translationX = frontCardX
          frontCard.applyCard(current, GameCardView.UpdateMode.INSTANTLY)
          frontCard.visibility = View.VISIBLE
        }
      }

      override fun onStarted() = Unit
    })

    backCard.clearAnimation()
    backCard.moveX(frontCardX, 300, callback = object : Callback {
      override fun onFinished() {
        post {
          backCard.applyCard(next, GameCardView.UpdateMode.INSTANTLY)
          backCard.visibility = View.VISIBLE
          backCard.alpha = 0f
          // Starting at -frontCardX puts the card that far left of rest, so it moves in over 300
          // ms while it fades in over 150 ms.
          backCard.translationX = -frontCardX
          backCard.moveX(0f, 300)
          backCard.fadeIn(150, listener)
          backCard.showShadow()
        }
      }

      override fun onStarted() {
        backCard.hideShadow()
      }
    })
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The front card is offset by the width minus two heights: a 350x100 view gives 350 - 200 =
    // 150.
    frontCardX = (w - h * 2).toFloat()
    post { applyCardOffsets() }
  }

  override fun getWidthRatio() = 35

  override fun getHeightRatio() = 10
}
