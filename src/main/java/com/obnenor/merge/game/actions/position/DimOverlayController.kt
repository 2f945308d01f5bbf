/*
 * Dims a container with a full-size overlay that cuts out chosen target views, lets passthrough
 * views through, and can show a popover once it has faded in. Builder-style setters hold the
 * targets, passthrough views, popover config and enabled flag; showOn then hides any current
 * overlay before building, attaching and fading in a new one. While shown, targets are raised to
 * translationZ 10 and get their saved elevation back when they are replaced or the overlay hides.
 * Layout changes on targets feed a stream that invalidates the overlay so the cutouts follow the
 * views, and visibilitySubject reports shown and hidden states.
 */
package com.obnenor.merge.game.actions.position

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.obnenor.merge.animation.Callback
import com.obnenor.merge.animation.absolutePosition
import com.obnenor.merge.animation.fadeIn
import com.obnenor.merge.animation.fadeOut
import com.obnenor.merge.animation.observeOnMainThread
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class DimOverlayController(
        private val context: Context
) : View.OnLayoutChangeListener {

    /**
     * Each entry keeps the view's translationZ from when it was set, so restoreTargetZOrder can
     * undo the raise to 10.
     */
    private val targets = mutableListOf<TargetView>()
    private val extraViews = mutableListOf<View>()

    private var popoverConfig: Popover.PopoverConfig? = null
    private var dimView: DimmedOverlay? = null

    /**
     * Read at tap time, so calling setEnabled(false) after showOn still stops dimmed-area taps
     * from hiding the overlay and running cancel.
     */
    private var enabled: Boolean = true

    /**
     * Holds the mask-update subscription; hideThen clears it when the fade-out finishes.
     */
    private val disposables = CompositeDisposable()
    /**
     * In showOn's pipeline, identical consecutive bounds are dropped, empty rectangles are
     * filtered out, bursts within 16 ms collapse to the last one, and a repeat of the last emitted
     * value is dropped again before updateMask runs on the main thread.
     */
    private val maskUpdateRequests = PublishSubject.create<ChangedView>()
    /**
     * Emits true as a fade-in starts and false as a fade-out starts; being a BehaviorSubject, a
     * new subscriber gets the latest state at once.
     */
    val visibilitySubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    fun setEnabled(enabled : Boolean)  : DimOverlayController{
        this.enabled = enabled
        return this
    }

    fun setPassthroughViews(vararg views: View): DimOverlayController {
        extraViews.clear()
        views.forEach { extraViews.add(it) }
        return this
    }

    fun setTargets(views: List<View>): DimOverlayController {
        // Old targets are restored first; otherwise they would stay raised and keep this listener
        // after being dropped from the list.
        restoreTargetZOrder()
        targets.clear()
        views.forEach { targets.add(TargetView(it, it.translationZ)) }
        return this
    }

    fun setTargetViews(vararg views: View): DimOverlayController {
        restoreTargetZOrder()
        targets.clear()
        views.forEach { targets.add(TargetView(it, it.translationZ)) }
        return this
    }

    /**
     * Detaches the layout listener and puts back the saved elevation for every current target; on
     * an empty list it does nothing.
     */
    private fun restoreTargetZOrder() {
        targets.forEach {
            it.view.removeOnLayoutChangeListener(this)
            it.view.translationZ = it.initialZIndex
        }
    }

    fun setPopoverConfig(config: Popover.PopoverConfig): DimOverlayController {
        this.popoverConfig = config
        return this
    }

    /**
     * The cancel lambda runs only after a dimmed-area tap while enabled, and only once the overlay
     * has faded out.
     */
    fun showOn(container: ViewGroup, cancel: () -> Unit) {
        // hide current overlay view
        hideThen {
            // create a new overlay view
            val newDimView = createDimView(cancel)
            newDimView.alpha = 0f

            dimView = newDimView

            // configure overlay view
            dimView?.apply {
                // add target views to cutout
                targets.forEach {
                    addCutoutView(it.view)
                    // The original value stays in TargetView and comes back through
                    // restoreTargetZOrder.
                    it.view.translationZ = 10f
                }

                // add passthrough views
                extraViews.forEach { addPassThroughView(it) }

                // add overlay into container
                container.addView(dimView)

                // show overlay view
                dimView?.fadeIn(duration = 180, callback = object : Callback {
                    override fun onFinished() {
                        // attach change listeners into target views
                        targets.forEach { it.view.addOnLayoutChangeListener(this@DimOverlayController) }

                        // create popover if need; the config is used up, so it must be set again
                        // before each showOn that needs a popover
                        val popover = createPopover()
                        popoverConfig = null
                        popover?.also { newDimView.showPopover(it) }
                    }

                    override fun onStarted() {
                        // do nothing
                    }
                })

                // Reports visible as soon as the overlay is added and its fade-in starts, not when
                // it finishes.
                visibilitySubject.onNext(true)
            }

            // update cutout positions; subscribed after the old overlay's hide disposed its own
            maskUpdateRequests
                    .distinctUntilChanged()
                    .filter(NonEmptyChangeFilter)
                    .debounce(16, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .subscribeOn(Schedulers.computation())
                    .observeOnMainThread()
                    .subscribe { updateMask() }.addTo(disposables)
        }
    }

    /**
     * With an overlay present, it fades out over 280 ms, then disposes subscriptions, restores
     * elevation and runs action. With no overlay, action runs at once.
     */
    fun hideThen(action: () -> Unit) {
        // clear current animation if need
        dimView?.clearAnimation()

        // The local keeps the overlay that is fading, so the callback resets that one even if
        // dimView changes meanwhile.
        val overlay = dimView
        if (overlay != null) {
            overlay.fadeOut(callback = object : Callback {
                override fun onFinished() {
                    disposables.clear()
                    restoreTargetZOrder()
                    overlay.reset()
                    // Cleared before action so that, inside action, dimView refers only to
                    // whatever action itself creates.
                    dimView = null
                    action()
                }

                override fun onStarted() {
                    // Hidden is reported as the fade-out starts; with no overlay, nothing is
                    // emitted.
                    visibilitySubject.onNext(false)
                }
            }, duration = 280)
        } else {
            action()
        }
    }

    override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
    ) {
        // A null view sends no update.
        view ?: return

        // Builds the view's screen rectangle, e.g. absolute position (40, 100) with width 200 and
        // height 50 gives left 40, top 100, right 240, bottom 150.
        val absPos = view.absolutePosition
        maskUpdateRequests.onNext(
                ChangedView(view.id,
                        absPos.x,
                        absPos.y,
                        absPos.x + view.width,
                        absPos.y + view.height))
    }

    /**
     * Builds a new full-size overlay with a freshly generated id; a dimmed-area tap hides it and
     * then runs action.
     */
    private fun createDimView(action: () -> Unit): DimmedOverlay {
        return DimmedOverlay(context)
                .apply {
                    layoutParams = ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    id = View.generateViewId()

                    setDimmedAreaClickListener(object : DimmedOverlay.DimmedAreaClickListener {
                        override fun onClick() {
                            if(enabled) {
                                hideThen { action.invoke() }
                            }
                        }
                    })
                }
    }

    private fun createPopover(): Popover? {
        // Returns null when no config is set; otherwise the popover spans the width, wraps its
        // height, sits at the top and starts transparent.
        return popoverConfig
                ?.let { config ->
                    Popover(context).apply {
                        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                        alpha = 0f
                        this.layoutParams = layoutParams
                        this.popoverConfig = config
                    }
                }
    }

    private data class TargetView(
            val view: View,
            val initialZIndex: Float
    )

    /**
     * Being a data class, it lets distinctUntilChanged compare all five fields by value.
     */
    private data class ChangedView(
            val vId: Int,
            val left: Int,
            val top: Int,
            val right: Int,
            val bottom: Int
    )

    /**
     * Rejects rectangles without positive width and height, e.g. left 40 and right 40 gives width
     * 0 and is dropped.
     */
    private object NonEmptyChangeFilter : Predicate<ChangedView> {
        override fun test(it: ChangedView): Boolean {
            return it.right - it.left > 0 && it.bottom - it.top > 0
        }
    }

    /**
     * Only triggers a redraw; the change data itself is not passed to the overlay.
     */
    private fun updateMask() {
        dimView?.invalidate()
    }
}
