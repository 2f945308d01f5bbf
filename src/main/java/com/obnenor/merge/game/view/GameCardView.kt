/*
 * Draws one card as a layered RelativeLayout: a face image, a shadow overlay, two eye views near
 * the sides, and a counter that is attached only while the card reports isFinished. The Card is
 * held through a WeakReference. Binding it subscribes to the card's time and highlight streams,
 * which redraw the face or scale the view, and starts a random blink timer. All of these
 * subscriptions live in one CompositeDisposable that is cleared on rebind and on detach. Eye and
 * counter sizes follow the measured size, which is kept at 2:1, and applyCard, setCardIfAbsent and
 * animateInCard are the ways a card gets shown.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.obnenor.merge.R
import com.obnenor.merge.animation.Callback
import com.obnenor.merge.animation.blink
import com.obnenor.merge.animation.growsTo
import com.obnenor.merge.animation.jelly
import com.obnenor.merge.animation.jellyBothAxis
import com.obnenor.merge.animation.moveY
import com.obnenor.merge.animation.removeFromParent
import com.obnenor.merge.game.cards.Card
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class GameCardView : RelativeLayout {

    /**
     * The reference is weak, so the view does not keep a card alive, and every reader must handle
     * get() returning null, in which case the face and eyes fall back to defaults.
     */
    private var cardRef: WeakReference<Card>? = null
    /**
     * Holds the blink timer and the card stream subscriptions; clear() rather than dispose() keeps
     * it usable for the next bind.
     */
    private val disposables = CompositeDisposable()
    private lateinit var cardBack: AppCompatImageView
    private lateinit var cardShadowMask: AppCompatImageView

    private lateinit var leftEye: EyeFlareView
    private lateinit var rightEye: EyeFlareView
    /**
     * Created in initViews but added as a child only by updateFace, so its parent is null until a
     * finished card is shown.
     */
    private lateinit var qSection: CounterView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context) : super(context) {
        initViews()
    }

    enum class UpdateMode {
        NONE,
        INSTANTLY,
        ASYNC
    }

    /**
     * Children are added in z-order: the face, the shadow mask above it, then the eyes, which
     * start at zero size and INVISIBLE until layoutEyes gives them a size.
     */
    private fun initViews() {
        val back = AppCompatImageView(context)
        addView(back, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        cardBack = back

        val mask = AppCompatImageView(context)
        addView(mask, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mask.setImageResource(R.drawable.shadow_square)
        mask.visibility = View.GONE
        cardShadowMask = mask

        val leftEye = EyeFlareView(context)
        val leftEyeParams = LayoutParams(0, 0)
        leftEyeParams.addRule(ALIGN_PARENT_START, TRUE)
        leftEyeParams.addRule(CENTER_VERTICAL, TRUE)
        leftEye.visibility = View.INVISIBLE
        addView(leftEye, leftEyeParams)
        this.leftEye = leftEye


        val rightEye = EyeFlareView(context)
        val rightEyeParams = LayoutParams(0, 0)
        rightEyeParams.addRule(ALIGN_PARENT_END, TRUE)
        rightEyeParams.addRule(CENTER_VERTICAL, TRUE)
        rightEye.visibility = View.INVISIBLE
        addView(rightEye, rightEyeParams)
        this.rightEye = rightEye

        // The counter is not added here, but its layoutParams are set so that layoutEyes can
        // change its width before it is ever attached.
        val qMark = CounterView(context)
        val qMarkParams = LayoutParams(0, LayoutParams.WRAP_CONTENT)
        qMarkParams.addRule(CENTER_IN_PARENT, TRUE)
        qMark.layoutParams = qMarkParams
        qMark.visibility = View.GONE
        qSection = qMark
    }

    override fun generateDefaultLayoutParams(): RelativeLayout.LayoutParams {
        return LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutEyes()
    }

    /**
     * Stops running animations, drops all subscriptions and forgets the card, so a later
     * setCardIfAbsent will bind again.
     */
    override fun onDetachedFromWindow() {
        clearAnimation()
        leftEye.clearAnimation()
        rightEye.clearAnimation()
        disposables.clear()
        cardRef?.clear()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        var width: Int
        var height: Int

        // Keeps a 2:1 width to height ratio within the given bounds
        width = wSize
        height = wSize / 2


        // For wSize 400 and hSize 150 the first guess is 400x200; 200 exceeds 150, so the size
        // becomes 300x150.
        if (height > hSize) {
            width = hSize * 2
            height = hSize
        }

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    /**
     * Sizes come from the current size: at 200 px tall each eye is 46 px, moved 10 px down and 46
     * px along X (right for the left eye, left for the right one), and at 400 px wide the counter
     * gets 160 px.
     */
    private fun layoutEyes() {
        val eyeSize = (height * 0.23f).roundToInt()
        val eyeY = height * 0.05f
        val eyeX = eyeSize.toFloat()
        leftEye.layoutParams.width = eyeSize
        leftEye.layoutParams.height = eyeSize
        leftEye.setTranslationY(eyeY)
        leftEye.setTranslationX(eyeX)
        leftEye.visibility = View.VISIBLE

        rightEye.layoutParams.width = eyeSize
        rightEye.layoutParams.height = eyeSize
        rightEye.setTranslationY(eyeY)
        rightEye.setTranslationX(- eyeX)
        rightEye.visibility = View.VISIBLE

        qSection.layoutParams.width =  (width * 0.4f).roundToInt()
        // The new sizes are set during a layout pass: the children are measured again after it
        post { requestLayout() }
    }

    /**
     * Binds card
     */
    private fun bindCard(card: Card) {
        cardRef = WeakReference(card)
        // Rebinding replaces the weak reference and, through subscribeToCard, cancels the previous
        // card's subscriptions before new ones start.
        tag = card.id
        subscribeToCard()
    }


    fun showShadow() {
        cardShadowMask.visibility = View.VISIBLE
    }

    fun hideShadow() {
        cardShadowMask.visibility = View.GONE
    }

    /**
     * Binds only when no card is held or the held one was collected; NONE mode leaves the face as
     * it was until a time event or another applyCard redraws it.
     */
    fun setCardIfAbsent(card: Card) {
        if (cardRef?.get() == null) applyCard(card, UpdateMode.NONE)
    }

    /**
     * A null card only hides the view, and the earlier binding and its subscriptions stay; ASYNC
     * defers updateFace to the message queue, INSTANTLY draws before returning, and NONE skips
     * drawing.
     */
    fun applyCard(card: Card?, uiUpdateMode: UpdateMode = UpdateMode.ASYNC) {
        if (card != null) {
            bindCard(card)
            visibility = VISIBLE
            when (uiUpdateMode) {
                UpdateMode.INSTANTLY -> updateFace()
                UpdateMode.ASYNC -> post { updateFace() }
                UpdateMode.NONE -> {
                }
            }
        } else visibility = INVISIBLE
    }


    fun hideEyes() {
        leftEye.blink()
        rightEye.blink()
    }

    /**
     * With no card held, the face and eye type fall back to defaults and the counter is left as it
     * was.
     */
    private fun updateFace() {
        val bg = getBg()
        cardBack.setImageResource(bg)

        val type = chooseEyeType()

        leftEye.setType(type)
        rightEye.setType(type)

        val card = cardRef?.get()

        if (card != null) {
            // Showing counter if card is an obstacle.
            if (card.isFinished) {
                // The parent check keeps the counter from being added twice when time events
                // redraw the same finished card.
                if (qSection.parent == null) {
                    addView(qSection)
                    qSection.visibility = View.VISIBLE
                }
                qSection.setCounter(card.countdown)
            } else {
                qSection.visibility = View.GONE
                qSection.removeFromParent()
            }
        }
    }

    /**
     * Types 2, 3 and 4 pick a back image by type, and any other type picks by value 0 to 10; an
     * unmatched value or a missing card falls back to the type-3 back.
     */
    @DrawableRes
    private fun getBg(): Int = when (cardRef?.get()?.type) {
        4 -> R.drawable.card_back_type4
        2 -> R.drawable.card_back_type2
        3 -> R.drawable.card_back_type3
        else -> when (cardRef?.get()?.value) {
            0 -> R.drawable._9
            1 -> R.drawable._10
            2 -> R.drawable.jack
            3 -> R.drawable.quin
            4 -> R.drawable.king
            5 -> R.drawable._6
            6 -> R.drawable._7
            7 -> R.drawable._8
            8 -> R.drawable._5
            9 -> R.drawable._4
            10 -> R.drawable.ace
            else -> R.drawable.card_back_type3
        }
    }


    /**
     * The blink chain takes a random 3 to 60 from DelayGenerator, waits that many seconds in
     * DelayTimerMapper, then blinks; concatMap runs one wait at a time, so blinks keep coming at
     * random gaps until disposables is cleared.
     */
    private fun subscribeToCard() {
        disposables.clear()
        Flowable
            .generate(DelayGenerator)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .concatMap(DelayTimerMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                post {
                    hideEyes()
                }
            }
            .addTo(disposables)

        // The card streams come from the card held at bind time; if it was already collected, only
        // the blink timer runs.
        cardRef?.get()?.also {
            it.timeEvents
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    post { updateFace() }
                }
                .addTo(disposables)
            it.highlightEvents
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    checkHighlighted()
                }
                .addTo(disposables)
        }
    }

    fun pulseCounter() {
        qSection.jellyBothAxis(1.3f)
    }

    private fun pulseIfActive() {
        cardRef?.get()?.apply {
            if (isHighlighted) {
                this@GameCardView.growsTo(1.2f)
                hideEyes()
            }
        }
    }

    /**
     * Rechecks the highlight when it runs, because the posted call may run after the card changed;
     * a card that is highlighted again keeps its current scale.
     */
    private fun resetScale() {
        if (cardRef?.get()?.isHighlighted != true) {
            this@GameCardView.growsTo(1f)
        }
        hideEyes()
    }

    /**
     * Chooses eye type from the card's type and id
     */
    private fun chooseEyeType(): EyeFlareView.FlareType {
        // Type 2 wins over the id rule: a type-2 card with id 12 is YELLOW, any other card with id
        // 12 is FLARE, and one with id 13 is NORMAL; no card gives FLARE.
        val card = cardRef?.get() ?: return EyeFlareView.FlareType.FLARE
        return when {
            card.type == 2 -> EyeFlareView.FlareType.YELLOW
            card.id % 6 == 0L -> EyeFlareView.FlareType.FLARE
            else -> EyeFlareView.FlareType.NORMAL
        }
    }



    /**
     * Chain of steps: lift the view by its own height over 80 ms, swap in the card at the top,
     * wait 60 ms, return to the start Y, jelly, then blink the eyes. Every onStarted is a no-op,
     * so a failed step ends the chain there, and the card is only applied once the first move
     * succeeds.
     */
    class CardSlideInRunnable(
        private val view: GameCardView,
        private val card: Card?
    ) : Runnable {
        override fun run() {
            // Captured before the lift, so the return step goes back to the original position, not
            // the lifted one.
            val startY = view.y
            view.moveY(view.y - view.height, 80L, 80, ShowCardCallback(this, startY))
        }

        class ShowCardCallback(private val slide: CardSlideInRunnable, private val startY: Float) : Callback {
            override fun onStarted() {/*NOP*/
            }

            override fun onFinished() {
                // The card is swapped while the view sits at its lifted position, and INSTANTLY
                // means the new face is drawn before it comes back down.
                slide.view.applyCard(slide.card, UpdateMode.INSTANTLY)
                slide.view.postDelayed(AnimateInRunnable(this), 60L)
            }

            class AnimateInRunnable(private val showCallback: ShowCardCallback) : Runnable {
                override fun run() {
                    // Each nested class reaches the view through its parent's fields, so the chain
                    // holds the view and card until its last step finishes.
                    showCallback.slide.view.moveY(showCallback.startY, 80L, 80, ScaleInCallback(this))
                }

                class ScaleInCallback(private val animate: AnimateInRunnable) : Callback {
                    override fun onStarted() {/*NOP*/
                    }

                    override fun onFinished() {
                        animate.showCallback.slide.view.jelly(0.6f, 80, EyesHideCallback(this))
                    }

                    class EyesHideCallback(private val scale: ScaleInCallback) : Callback {
                        override fun onStarted() {/*NOP*/
                        }

                        override fun onFinished() {
                            scale.animate.showCallback.slide
                                .view.post(HideEyesRunnable(this))
                        }

                        class HideEyesRunnable(private val eyes: EyesHideCallback) : Runnable {
                            override fun run() {
                                eyes
                                    .scale
                                    .animate
                                    .showCallback
                                    .slide.view.hideEyes()
                            }
                        }
                    }
                }
            }
        }
    }

    fun animateInCard(card: Card?) {
        // Posting defers the slide to the message queue, so view.y and view.height are read when
        // it runs, not at the call.
        CardSlideInRunnable(this, card).also(::post)
    }

    /**
     * Both branches post, so the scale change runs after the current event; highlighted cards grow
     * to 1.2, others return to 1, and both cases blink.
     */
    fun checkHighlighted() {
        if (cardRef?.get()?.isHighlighted == true) {
            post { pulseIfActive() }
        } else {
            post { resetScale() }
        }
    }

    /**
     * Called once per downstream request, emitting one random value each time and never
     * completing, so the stream is endless.
     */
    private object DelayGenerator : Consumer<Emitter<Int>> {
        override fun accept(e: Emitter<Int>) {
            val nextLong = (3..60).random()
            e.onNext(nextLong)
        }
    }

    /**
     * Delays each value by that many seconds: 7 becomes an emission of 7 after 7 s.
     */
    private object DelayTimerMapper : Function<Int, Publisher<Int>> {
        override fun apply(it: Int): Publisher<Int> = Flowable
            .just(it)
            .delay(it.toLong(), TimeUnit.SECONDS)
    }
}
