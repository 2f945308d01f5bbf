/*
 * Plays a reward animation over a container: a dimmed overlay fades in, a goal icon pops up at its
 * centre, and particles fly from it to the views of the refilled boosters. Callers set the
 * container with withContainer and the items with withRefillSet, then call start. Without a
 * container, start adds nothing, and flyToTarget dereferences it with !!. Each step is started
 * from the previous animation's finish callback: overlay fade-in, goal icon fade-in, one particle
 * stream per item, then a shared countdown that fades out and removes the overlay.
 */
package com.obnenor.merge.game.boosters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obnenor.merge.R
import com.obnenor.merge.animation.absolutePosition
import com.obnenor.merge.animation.fadeIn
import com.obnenor.merge.animation.fadeOut
import com.obnenor.merge.animation.growsTo
import com.obnenor.merge.animation.jellyBothAxis
import com.obnenor.merge.animation.moveTo
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.animation.removeFromParent
import com.obnenor.merge.animation.subscribeOnIO
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.store.model.BoosterType
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class GoalFlyAnimator(private val context: Context) {
    /**
     * The full-screen overlay that holds the goal icon and every particle. It is null whenever no
     * animation is showing.
     */
    private var layout: RelativeLayout? = null
    private var container : ViewGroup? = null
    /**
     * Read lazily, so the dimension resources are looked up on first use rather than at
     * construction.
     */
    private val finalSize by lazy { context.resources.getDimensionPixelSize(R.dimen.boosters_refilled_magnitude) }
    private val flySize by lazy { context.resources.getDimensionPixelSize(R.dimen.boosters_goal_particle) }

    private var refillSet = RefillSet();

    fun start(
        viewGetter: BonusRefillListener,
        onStart: () -> Unit,
        onGoal: (BoosterType) -> Unit,
        onComplete: () -> Unit)
    {
        // Drops any overlay left from an earlier run, so repeated calls never stack overlays.
        removeLayout()

        layout = RelativeLayout(context).apply {
            // A black background at alpha 100 of 255 dims the screen, and the view alpha of 0
            // hides it until the fade-in.
            setBackgroundColor(Color.argb(100, 0, 0, 0))
            alpha = 0F

            // The whole sequence waits for attachment, which happens only after the posted addView
            // below runs.
            onViewAttached {
                it.fadeIn(
                    duration = 600L,
                    alpha = 1F,
                    onStart = {
                        onStart.invoke()
                    },
                    onFinish = {
                        showGoalItem(viewGetter, onGoal, onComplete)
                    }
                )
            }
        }

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        // If withContainer was never called, container is null and the overlay is never added, so
        // none of the callbacks run.
        container?.post {
            container?.run {
                addView(layout, layoutParams)
            }
        }
    }

    fun withContainer(container: ViewGroup): GoalFlyAnimator {
        // Switching containers removes the overlay from the old one first.
        removeLayout()

        this.container = container

        return this
    }

    fun withRefillSet(refillSet: RefillSet): GoalFlyAnimator {
        this.refillSet = refillSet

        return this
    }

    private fun showGoalItem(getter: BonusRefillListener, onGoal:(BoosterType) -> Unit, onComplete: () -> Unit) {
        val imageGoal = createGoalImage(context)

        // The icon is a finalSize square centred in the overlay. Its pivot is set to half that
        // size so the scaling grows from the middle.
        val goalLayoutParams = RelativeLayout.LayoutParams(finalSize, finalSize).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        }

        imageGoal.apply {
            translationZ = 100F
            scaleX = 0F
            scaleY = 0F
            pivotX = (finalSize/2).toFloat()
            pivotY = (finalSize/2).toFloat()
            alpha = 0F

        }

        layout?.addView(imageGoal, goalLayoutParams)
        imageGoal.onViewAttached {
            imageGoal.fadeIn(
                duration = 600L,
                alpha = 1F,
                onStart = {
                    Handler().postDelayed({
                        imageGoal.jellyBothAxis(1.2F, 0)
                    }, 100L)
                },
                onFinish = {

                    var itemsLeft = refillSet.getItems().size
                    refillSet.getItems().forEach {
                        // The completion callback runs once for each item, also when its target
                        // view is not found. The last run starts the dismissal and clears the set.
                        flyToTarget(it, imageGoal, getter, onGoal) {
                            // Every item but the last returns here. For example, with 3 items the
                            // counter goes 2, 1, 0, and only the third completion reaches the
                            // dismissal.
                            if (--itemsLeft > 0) return@flyToTarget
                            dismissLayout(onComplete)

                            refillSet.clear()
                        }


                    }

                }
            )
        }
    }

    private fun launchFlyingItem(
        type: BoosterType,
        origin: Rect,
        destination: Rect,
        onGoal: (BoosterType) -> Unit)
    {
        // A random point inside origin, shifted by half the particle size so the particle is
        // centred on that point rather than having its corner there.
        val start = Point(
            (IntRange(origin.left, origin.right).random()) - (flySize)/2,
            (IntRange(origin.top, origin.bottom).random()) - (flySize)/2
        )
        val particle = type.getParticle(context)


        // Deferred until the particle has faded in. The end point is drawn when the flight starts.
        val flyItem = {
            val destinationY = Point(
                (IntRange(destination.left, destination.right).random()) - (flySize)/2,
                (IntRange(destination.top, destination.bottom).random()) - (flySize)/2
            )

            particle.moveTo(
                destinationY,
                600L,
                17,
                onStart = {
                    particle.fadeOut(
                        duration = 100,
                        delay = 400L,
                        onStart = {

                        },
                        onFinish = {

                        }
                    )
                },
                onFinish = {
                    onGoal.invoke(type)
                }
            )
        }
        particle.apply {
            val layoutParams = RelativeLayout.LayoutParams(flySize,flySize)
            translationX = start.x.toFloat()
            translationY = start.y.toFloat()
            scaleX = 0F
            scaleY = 0F
            alpha = 0F
            pivotX = (flySize / 2).toFloat()
            pivotY = (flySize / 2).toFloat()

            onViewAttached { attached ->

                attached.growsTo(
                    size = 1F,
                    duration = 0L,
                    onStart = {

                    },
                    onFinish = {
                        attached.fadeIn(
                            duration = 300L,
                            alpha = 1F,
                            onStart = {

                            },
                            onFinish = {
                                flyItem.invoke()
                            }
                        )
                    }

                )
            }
            layout?.addView(particle, layoutParams)
        }
    }

    private fun dismissLayout(onDone: () -> Unit) {
        layout?.let {
            // The 600 ms delay plus the 600 ms fade last 1200 ms. That is longer than the 900 ms
            // of fade-in and flight of a particle launched just before the countdown ended.
            it.fadeOut(
                duration = 600L,
                delay = 600L,
                onStart = {},
                onFinish = {
                    removeLayout()

                    onDone.invoke()
                }
            )
        }
    }

    @SuppressLint("CheckResult")
    private fun flyToTarget(unit: BoosterRefillData, source: View, getter: BonusRefillListener, onGoal:(BoosterType) -> Unit, onComplete: () -> Unit) {
        // Particles start around the container's centre, where the goal icon is centred.
        val sourcePos = container!!.run {
            Point(width/2, height/2)
        }

        val targetView = getter.getView(unit.bonusType!!)

        // A type with no view still calls onComplete, so the countdown in showGoalItem still
        // reaches zero.
        if (targetView != null) {
            val targetPos = targetView.absolutePosition

            val sourceRect = with(sourcePos) {
                // A box spanning a third of the goal icon's width and height on each side of the
                // centre, covering two thirds of the icon.
                Rect(x - source.width/(3), y - source.height/(3), x + source.width/(3), y + source.height/(3))
            }

            val targetRect = with(targetPos) {
                // The rectangle has zero size at the target view's centre, so every particle lands
                // on the same point. For example, a 40×60 view at (100, 200) gives (120, 230).
                Rect(x + targetView.width/2, y + targetView.height/2, x + targetView.width/2, y + targetView.height/2)
            }

            // At most 10 particles per item, each emitted 100 ms after the previous one. An amount
            // of 25 gives 10 launches at about 100, 200 … 1000 ms.
            Observable.range(0, Math.min(unit.amount, 10))
                .concatMap { Observable.just(it).delay(100, TimeUnit.MILLISECONDS) }
                .subscribeOnIO()
                .observeOnMainThread()
                .doOnComplete {
                    // This runs when the last launch is emitted, before that particle has landed.
                    onComplete.invoke()
                }
                .subscribe {
                    // Launches are posted to the overlay's thread. If the overlay has already been
                    // removed, they do nothing.
                    layout?.post {
                        launchFlyingItem(
                            unit.bonusType,
                            sourceRect,
                            targetRect,
                            onGoal
                        )
                    }
                }
        } else {
            onComplete.invoke()
        }
    }

    private fun createGoalImage(context: Context) = ImageView(context).apply {
        setImageResource(
            when(refillSet.getItems().size) {
                // The booster's own icon is shown only when the set holds exactly one item with a
                // non-null type. Otherwise the gift image is used.
                1 -> {
                    refillSet.getItems().getOrNull(0)?.bonusType?.run { getIconResId() } ?: getDefaultIconResId()
                }

                else -> {
                    getDefaultIconResId()
                }
            }
        )
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    private fun getDefaultIconResId() = R.drawable.img_gift

    /**
     * Detaches the overlay and all its particles and icons, so a later start or withContainer
     * begins from nothing.
     */
    private fun removeLayout() {
        layout?.removeAllViews()
        layout?.removeFromParent()

        layout  = null
    }



        /**
         * Supplies the on-screen view that particles of a booster type fly to. Returning null
         * skips that item's particles.
         */
        interface BonusRefillListener {
            fun getView(type: BoosterType): View?
        }
    }
