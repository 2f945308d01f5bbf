/*
 * Custom button that renders a booster's state as an icon, a counter badge and a title, and
 * reports taps through the clicks subject. setState is the entry point: it swaps the icon
 * drawable, updates the badge and, for an UnlimitedState, starts a one-second RxJava timer that
 * fills a clip layer over the icon by setting the drawable level from 0 to 10000. Touches drive
 * MotionLayout transitions (pressed, selected, normal), and selectable buttons toggle their
 * selection on click when the booster is available. Child views are looked up once and kept in a
 * cache shared by all update methods.
 */
package com.obnenor.merge.game.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.obnenor.merge.game.R
import com.obnenor.merge.game.booster.BoosterState
import com.obnenor.merge.game.booster.LimitedState
import com.obnenor.merge.game.booster.UnlimitedState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Construction inflates the layout and reads styled attributes; the attribute-driven redraw is
 * posted, so it runs after construction.
 */
class BoosterButton(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    /* Click detector */
    class ClickEvent(val selected: Boolean) {
        /**
         * Equality depends only on the selection flag, so two events with the same flag are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ClickEvent) return false

            if (selected != other.selected) return false

            return true
        }

        override fun hashCode(): Int {
            return if (selected) 1 else 0
        }

        override fun toString(): String {
            return "BoosterClickEvent(isSelected=$selected)"
        }


    }

    /**
     * A BehaviorSubject replays the most recent ClickEvent to every new subscriber, so a late
     * subscriber immediately sees the last click.
     */
    val clicks = BehaviorSubject.create<ClickEvent>()

    private var selectable = false
    private val selectedTitleLazy = lazy {
        resources.getString(R.string.use)
    }
    private var titleColor = Color.BLACK
    private val darkColorLazy = lazy {
        context.getColor(R.color.dark)
    }
    private val greenColorLazy = lazy {
        context.getColor(R.color.green)
    }
    private var iconDrawable: Drawable? = null
    private var unlimitedDrawable: Drawable? = null
    private var emptyDrawable: Drawable? = null
    private var title: String = ""
    /**
     * Starts as an empty limited state until setState supplies a real one.
     */
    private var state: BoosterState = LimitedState.empty()
    private var stateDisposable: Disposable? = null
    private var attributes: AttributeSet? = attrs

    private var viewCache: HashMap<Int, View?>? = null

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

    /**
     * Must remain after the field declarations: Kotlin runs initializers in textual order, and
     * readAttributes reads attributes, titleColor and selectable.
     */
    init {
        initViews()
    }

    /**
     * Every redraw request also reapplies the icon and title; the selection transition is posted
     * to run afterwards.
     */
    override fun invalidate() {
        super.invalidate()

        updateIcon(state)
        updateTitleView()

        post {
            refreshTitleState()
        }
    }

    private fun scheduleTimer(state: UnlimitedState) {
        // Any previous timer is cancelled first so only one timer updates the progress at a time.
        stateDisposable?.dispose()

        if (state.isExpired) {
            // An expired state shows the fill at its full level, 10000, and no timer is started.
            setProgressLevel(10000)
            return
        }

        stateDisposable = Observable.interval(1L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each tick recomputes progress from the wall clock rather than counting ticks.
                updateTimerProgress(state)
            }
    }

    private fun updateTimerProgress(state: UnlimitedState) {
        if (state.isExpired) {
            setProgressLevel(10000)
            stateDisposable?.dispose()
            return
        }

        val miliSec = System.currentTimeMillis() - state.lastUsed
        val seconds = miliSec / 1000

        // Multiplying before dividing keeps integer precision: with seconds = 30 and period = 60,
        // level = 300000 / 60 = 5000, half of the range.
        val level = (10000 * seconds / state.period).toInt()
        setProgressLevel(level)
    }

    private fun pickIconDrawable(state: BoosterState): Drawable? {
        // Disabled states take priority, so a disabled UnlimitedState still shows the empty
        // drawable.
        return when {
            state.isEnabled().not() -> emptyDrawable
            state is UnlimitedState -> unlimitedDrawable
            else -> iconDrawable
        }
    }

    private fun initViews() {
        inflate(context, R.layout.booster_item, this)
        isClickable = true
        isSelected = false

        readAttributes()
    }

    private fun updateCounter(state: BoosterState) {
        // Three badge layouts: unlimited shows its image on a dark background, zero credit shows
        // the counter image on green, positive credit shows the number on dark; any other state
        // type leaves the badge unchanged.
        if (state is UnlimitedState) {
            findViewCached<RelativeLayout>(R.id.bc)!!.background.setColorFilter(
                getColorDark(),
                PorterDuff.Mode.SRC_ATOP
            )

            findViewCached<ImageView>(R.id.image_unlimited)!!.visibility = View.VISIBLE
            findViewCached<ImageView>(R.id.image_booster_counter)!!.visibility = View.GONE
            findViewCached<TextView>(R.id.label_booster_counter)!!.visibility = View.GONE
        } else if (state is LimitedState) {
            if (state.credit == 0) {
                findViewCached<RelativeLayout>(R.id.bc)!!.background.setColorFilter(
                    getColorGreen(),
                    PorterDuff.Mode.SRC_ATOP
                )

                findViewCached<ImageView>(R.id.image_booster_counter)!!.visibility = View.VISIBLE
                findViewCached<ImageView>(R.id.image_unlimited)!!.visibility = View.GONE
                findViewCached<TextView>(R.id.label_booster_counter)!!.visibility = View.GONE

            } else {
                findViewCached<RelativeLayout>(R.id.bc)!!.background.setColorFilter(
                    getColorDark(),
                    PorterDuff.Mode.SRC_ATOP
                )

                findViewCached<TextView>(R.id.label_booster_counter)!!.text = state.credit.toString()

                findViewCached<TextView>(R.id.label_booster_counter)!!.visibility = View.VISIBLE
                findViewCached<ImageView>(R.id.image_booster_counter)!!.visibility = View.GONE
                findViewCached<ImageView>(R.id.image_unlimited)!!.visibility = View.GONE
            }
        }
    }

    private fun getTitleSelected(): String {
        return selectedTitleLazy.value
    }

    private fun getColorDark(): Int {
        return darkColorLazy.value
    }

    private fun getColorGreen(): Int {
        return greenColorLazy.value
    }

    private fun loadDrawables(icon: Int) {
        iconDrawable = context.getDrawable(icon)
        val layer = LayerDrawable(
            arrayOf<Drawable?>(iconDrawable, context.getDrawable(R.drawable.booster_layer))
        )
        // The clip layer reveals the icon upward from the bottom in proportion to the drawable
        // level; a LayerDrawable passes its level to its layers, which is how setProgressLevel
        // reaches it.
        val clip = ClipDrawable(iconDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL)
        unlimitedDrawable = LayerDrawable(arrayOf<Drawable?>(layer, clip))
        emptyDrawable =
            LayerDrawable(arrayOf<Drawable?>(iconDrawable, context.getDrawable(R.drawable.base)))
    }

    private fun setProgressLevel(level: Int) {
        val imageView = findViewCached<ImageView>(R.id.image_icon)
        // This background is whatever pickIconDrawable last installed, so the level only has a
        // visible effect while the unlimited drawable is shown.
        val progress = imageView!!.background

        progress.level = level
    }

    private fun setSelectableButton(selectable: Boolean) {
        this.selectable = selectable
    }

    private fun setTitle(title: String) {
        this.title = title
    }

    private fun setTitleColor(color: Int) {
        this.titleColor = color
    }

    private fun updateTitleView() {
        findViewCached<TextView>(R.id.label_booster_title)!!.text =
            if (isSelected) getTitleSelected() else title
        findViewCached<TextView>(R.id.label_booster_title)!!.background.setColorFilter(
            titleColor,
            PorterDuff.Mode.SRC_ATOP
        )
    }

    /* Use */
    private fun canUse(): Boolean = state.isAvailable()

    /* Interactivity */
    private fun isInteractive(): Boolean = state.let { state ->
        if (state is UnlimitedState) return state.isEnabled() && state.isExpired
        // An UnlimitedState is interactive only once its period has expired; other states just
        // need to be enabled.
        return state.isEnabled()
    }

    /* On click */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // super is still called first so the platform's click handling, which ends in
        // performClick, keeps running even when this method returns false.
        super.onTouchEvent(event)

        if (isInteractive().not() || isEnabled.not()) return false

        // Selectable buttons skip the press animation; their visual change comes from setSelected
        // instead.
        fun pressed() {
            if (selectable) {
                return
            }

            animatePress()
        }

        fun verified() {
            if (selectable) {
                return
            }

            refreshTitleState()
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed()
            }
            MotionEvent.ACTION_UP -> {
                verified()
            }
            else -> return false
        }

        return true
    }

    override fun performClick(): Boolean {
        super.performClick()

        // A disabled button consumes the click but emits no event.
        if (!isEnabled) return true

        if (selectable && canUse()) {
            toggleSelected()
        }

        // The event carries the selection after any toggle, so subscribers see the new state.
        clicks.onNext(ClickEvent(isSelected))

        return true
    }

    private fun readAttributes() {
        val theme = context.theme

        val styledAttributes =
            theme.obtainStyledAttributes(attributes, R.styleable.BoosterButton, 0, 0)

        try {
            // Attribute indices follow the BoosterButton styleable: 0 icon, 1 selectable, 2 title,
            // 3 title color; missing values keep the current field values or the default icon.
            val drawableRes = styledAttributes.getResourceId(0, R.drawable.icon_boosters_resurrection)
            loadDrawables(drawableRes)

            // Title
            val titleResources = styledAttributes.getString(2)
            titleResources?.let {
                setTitle(titleResources)
            }

            // Title color
            val titleColor = styledAttributes.getColor(3, titleColor)
            setTitleColor(titleColor)

            // Selectable
            val isSelectable = styledAttributes.getBoolean(1, selectable)
            setSelectableButton(isSelectable)

            post {
                invalidate()
            }

        } catch (e: Exception) {
            // A failure here leaves any settings read so far in place and skips the posted redraw;
            // recycle still runs in finally.
            e.printStackTrace()
        } finally {
            styledAttributes.recycle()
        }
    }

    private fun toggleSelected() {
        isSelected = isSelected.not()
    }

    fun setState(state: BoosterState) {
        this.state = state

        updateCounter(state)
        updateIcon(state)

        if (state is UnlimitedState) {
            scheduleTimer(state)
        } else {
            // Non-unlimited states show no countdown, so any running timer is stopped.
            stateDisposable?.dispose()
        }

        if (selectable) {
            // For selectable buttons the selection mirrors the booster's active flag; setSelected
            // also refreshes the title.
            isSelected = state.isActive
        }

        post {
            invalidate()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the timer so it no longer touches views after detaching.
        stateDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    /* Animation */
    private fun animatePress() {
        val motionLayout = findViewCached<MotionLayout>(R.id.ml_booster_motion)

        motionLayout?.transitionToState(R.id.pressed)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        // Every selection change, including the toggle in performClick, re-runs the title text and
        // MotionLayout transition.
        refreshTitleState()
    }

    private fun refreshTitleState() {
        val motionLayout = findViewCached<MotionLayout>(R.id.ml_booster_motion)
        // Without the motion layout, neither the title text nor the transition is updated.
        if (motionLayout == null) return

        if (isSelected) {
            findViewCached<TextView>(R.id.label_booster_title)!!.text = getTitleSelected()
            motionLayout.transitionToState(R.id.selected)
        } else {
            findViewCached<TextView>(R.id.label_booster_title)!!.text = title
            motionLayout.transitionToState(R.id.normal)
        }
    }

    private fun updateIcon(state: BoosterState) {
        findViewCached<ImageView>(R.id.image_icon)!!.background = pickIconDrawable(state)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        val viewCache = viewCache ?: HashMap()

        var valueCache = viewCache[id]

        // A null result is stored but treated as a miss, so ids not found are searched again on
        // every call.
        if (valueCache == null) {
            valueCache = findViewById(id)
            viewCache[id] = valueCache
        }

        return valueCache as T?
    }

}
