/*
 * Wraps a motion container with two target states, plus a card flow and a bonus card, and keeps a
 * flipped flag that survives saved state. Flip and unflip set the flag at once and append their
 * target state to a queue. Only a request that finds the queue empty plays at once. Each
 * completion removes the head if it matches, then plays the next, so requests run in order without
 * interrupting each other. setStack skips an equal snapshot and otherwise animates the swap,
 * filling the bonus card when it ends.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.constraintlayout.motion.widget.MotionLayout
import com.obnenor.merge.animation.Callback
import com.obnenor.merge.game.R
import com.obnenor.merge.game.cards.CardStack.Snapshot
import java.util.concurrent.ConcurrentLinkedDeque

class StackView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?
) : RelativeLayout(context, attrs) {

  private var halfWidth = 0F

  private var currentStack: Snapshot? = null

  private var flipped = false

  // Target states of the container, played one after another
  private val pendingTransitions = ConcurrentLinkedDeque<Int>()

  init {
    setupContainer()
  }

  /**
   * Returns false without queueing when already unflipped, so callers learn whether a transition
   * was requested.
   */
  fun tryUnflip(): Boolean {
    if (!flipped) {
      return false
    }

    queueUnflip()
    return true
  }

  fun tryFlip(): Boolean {
    if (flipped) {
      return false
    }

    queueFlip()
    return true
  }

  fun setStack(stack: Snapshot) {
    // Skipped when the new snapshot equals the current one, so a repeated stack does not replay
    // the swap.
    if (currentStack == stack) {
      return
    }

    currentStack = stack
    findViewById<StackFlow>(R.id.stackFlow)
      .animateSwap(stack.currentCard, stack.nextCard, object : Callback {
        override fun onFinished() {
          findViewById<GameCardView>(R.id.bonusCard).applyCard(stack.bonusCard)
        }

        override fun onStarted() = Unit
      })
  }

  override fun onRestoreInstanceState(state: Parcelable?) {
    if (state is SavedState) {
      super.onRestoreInstanceState(state.superState)
      flipped = state.isFlipped
      // Only a saved flipped state queues a transition; an unflipped one leaves the container as
      // inflated.
      if (flipped) {
        queueFlip()
      }
    } else {
      super.onRestoreInstanceState(state)
    }
  }

  override fun onSaveInstanceState(): Parcelable? {
    // Falls back to the empty state when the parent saves nothing, because SavedState needs a
    // non-null super state.
    val source = super.onSaveInstanceState() ?: BaseSavedState.EMPTY_STATE
    return SavedState(source).also { it.isFlipped = flipped }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    halfWidth = w / 2f
    invalidate()
  }

  private fun queueUnflip() {
    flipped = false
    pendingTransitions.add(R.id.unflip)
    // A size of 1 means nothing was playing, so this request starts at once; otherwise the
    // completion listener reaches it later.
    if (pendingTransitions.size == 1) {
      playNextTransition()
    }
  }

  private fun queueFlip() {
    flipped = true
    pendingTransitions.add(R.id.flip)
    if (pendingTransitions.size == 1) {
      playNextTransition()
    }
  }

  private fun setupContainer() {
    isSaveEnabled = true
    inflate(context, R.layout.stack_container, this)
    findViewById<StackContainer>(R.id.stackContainer).setTransitionListener(
      object : MotionLayout.TransitionListener {
        override fun onTransitionCompleted(motionLayout: MotionLayout?, completedId: Int) {
          if (pendingTransitions.isEmpty()) {
            return
          }

          // A completion for a different state leaves the head in place, and the head is requested
          // again below.
          if (pendingTransitions.peek() == completedId) {
            pendingTransitions.remove()
          }

          playNextTransition()
        }

        override fun onTransitionChange(
          motionLayout: MotionLayout?,
          startId: Int,
          endId: Int,
          progress: Float
        ) = Unit

        override fun onTransitionStarted(
          motionLayout: MotionLayout?,
          startId: Int,
          endId: Int
        ) = Unit

        override fun onTransitionTrigger(
          motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float
        ) = Unit
      })
  }

  private fun playNextTransition() {
    if (pendingTransitions.isEmpty()) {
      return
    }

    // Peek, not poll: the head stays queued until its completion removes it, and that is what
    // keeps later requests waiting.
    val nextTransition = pendingTransitions.peek()!!
    val stack = findViewById<StackContainer>(R.id.stackContainer)
    stack.transitionToState(nextTransition)
  }

  class SavedState : BaseSavedState {

    var isFlipped = false

    constructor(superState: Parcelable) : super(superState)

    constructor(source: Parcel) : super(source) {
      // Reads the single byte written by writeToParcel, so the order of reads must match the order
      // of writes.
      isFlipped = source.readByte() != 0.toByte()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
      super.writeToParcel(out, flags)
      out.writeByte(if (isFlipped) 1 else 0)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
        override fun createFromParcel(source: Parcel): SavedState = SavedState(source)

        override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
      }
    }
  }
}
