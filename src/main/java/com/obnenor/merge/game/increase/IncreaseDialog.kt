/*
 * Shows the popup that offers to multiply a wheel prize by watching a rewarded video. It swaps a
 * main scene and a completion scene inside main_container. The prize travels as a serialized
 * argument set by show, and getPrize reads it back whenever the views need animation paths or
 * amounts. onViewCreated builds both scenes and enters the one that currentScene names. After that
 * the presenter drives the UI through the IncreaseView methods. Each screen change calls
 * setButtonMode, which restyles the single main button and rebinds its click listener.
 */
package com.obnenor.merge.game.increase

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.transition.Scene
import androidx.transition.TransitionManager
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.common.mvp.MvpDialogFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.hasRefillFactor
import com.obnenor.merge.game.wheel.model.prizeAnimationPath
import com.obnenor.merge.game.wheel.model.prizeCompleteAnimationPath
import com.obnenor.merge.game.wheel.model.showAmount
import com.obnenor.merge.animation.withArguments

class IncreaseDialog : MvpDialogFragment<IncreaseView, IncreasePresenter>(), IncreaseView {

    companion object {
        private const val TAG = "IncreaseFragment"
        private const val EXTRA_WHEEL_PRIZE = "EXTRA_WHEEL_PRIZE"

        /**
         * Returns without doing anything if a fragment with TAG is already attached, so repeated
         * calls while the popup is open do not add a second dialog.
         */
        fun show(fragmentManager: FragmentManager, prize: WheelPrize) {
            if (fragmentManager.findFragmentByTag(TAG) != null) return

            val dialog = IncreaseDialog()
            dialog.withArguments { putSerializable(EXTRA_WHEEL_PRIZE, prize) }
            dialog.show(fragmentManager, TAG)
        }
    }

    private val scope = activityScope()
    override val presenter: IncreasePresenter by lazy {
        scope.get<IncreasePresenter>()
    }

    override fun getLayoutId() = R.layout.fragment_wheel_increase

    private lateinit var mainScene: Scene
    private lateinit var completeScene: Scene

    /**
     * Base amount shown on the main scene: 2 when the prize has a refill factor, otherwise 1. The
     * complete scene shows twice this, so 1 becomes 2 and 2 becomes 4.
     */
    private val increaseNumber: Int get() = if (getPrize().hasRefillFactor) 2 else 1
    private val prizeAnimation: String get() = getPrize().prizeAnimationPath
    private val prizeCompleteAnimation: String get() = getPrize().prizeCompleteAnimationPath
    private val showAmount: Boolean get() = getPrize().showAmount

    private var isDialogCancelable = false
    /**
     * A plain field that is not written to the saved-instance bundle, so it carries the shown
     * screen only across a view recreated by this same fragment instance.
     */
    private var currentScene = Screen.MAIN

    /**
     * Builds the enter action for mainScene. It runs each time the scene is entered, after the
     * scene's layout is inflated into main_container, so views are looked up through requireView
     * instead of being cached.
     */
    private fun fillMainSceneViews() = Runnable {
        with(requireView()) {
            findViewById<LottieAnimationView>(R.id.animation)?.run {
                setAnimation(prizeAnimation)
            }

            // When the prize shows no amount, tv_prize_amount is set to GONE, so it takes no
            // layout space.
            if (showAmount) {
                requireView().findViewById<TextView>(R.id.tv_prize_amount)?.text = increaseNumber.toString()
                requireView().findViewById<TextView>(R.id.tv_prize_amount)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tv_prize_amount)?.visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tv_success)?.isInvisible = true
        }
    }

    /**
     * Enter action for completeScene: sets the completion animation, the success title and
     * message, and the doubled amount.
     */
    private fun fillCompleteSceneViews() = Runnable {
        with(requireView()) {
            findViewById<LottieAnimationView>(R.id.animation_complete)?.run {
                setAnimation(prizeCompleteAnimation)
            }
            requireView().findViewById<TextView>(R.id.tv_title)?.setText(R.string.wheel_increase_title_success)
            requireView().findViewById<TextView>(R.id.tv_success)?.setText(R.string.wheel_increase_message_success)
            requireView().findViewById<TextView>(R.id.tv_success)?.isVisible = true
            if (showAmount) {
                requireView().findViewById<TextView>(R.id.tv_prize_amount_complete)?.text = (increaseNumber * 2).toString()
                requireView().findViewById<TextView>(R.id.tv_prize_amount_complete)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tv_prize_amount_complete)?.visibility = View.GONE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scenes must exist before the when below, because both show methods pass the lateinit
        // scenes to TransitionManager.go.
        loadScenes()

        when (currentScene) {
            Screen.MAIN -> showMainScreen()
            Screen.COMPLETE -> showCompleteScreen()
        }

        requireView().findViewById<ImageButton>(R.id.close_btn)?.setOnClickListener {
            presenter.onCloseClicked()
        }
    }

    fun setDialogCancelable(value: Boolean) {
        isDialogCancelable = value
    }

    override fun isDialogCancelable() = isDialogCancelable

    /**
     * Non-null cast: throws if the dialog was created without the EXTRA_WHEEL_PRIZE argument that
     * show puts in.
     */
    override fun getPrize() = arguments?.getSerializable(EXTRA_WHEEL_PRIZE) as WheelPrize

    override fun close() {
        super.closeDialog()
    }

    private fun loadScenes() {
        // Both scenes use main_container as their root, so entering one replaces the other's views
        // there; context!! requires the fragment to be attached.
        mainScene = Scene.getSceneForLayout(requireView().findViewById<RelativeLayout>(R.id.main_container), R.layout.scene_wheel_increase_main, context!!)
        mainScene.setEnterAction(fillMainSceneViews())
        completeScene = Scene.getSceneForLayout(requireView().findViewById<RelativeLayout>(R.id.main_container), R.layout.scene_wheel_increase_complete, context!!)
        completeScene.setEnterAction(fillCompleteSceneViews())
    }

    private fun showMainScreen() {
        TransitionManager.go(mainScene)

        requireView().findViewById<ImageView>(R.id.iv_main_image)?.visibility = View.VISIBLE
        setButtonMode(ButtonMode.WATCH)
        requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.close_btn)?.visibility = View.VISIBLE

        currentScene = Screen.MAIN
    }

    override fun showCompleteScreen() {
        TransitionManager.go(completeScene)

        requireView().findViewById<ImageView>(R.id.iv_main_image)?.visibility = View.GONE
        setButtonMode(ButtonMode.CLOSE)
        requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.close_btn)?.visibility = View.GONE
        // Also drops the close button's listener, so from here the only exit wired in this class
        // is the main button in CLOSE mode.
        requireView().findViewById<ImageButton>(R.id.close_btn)?.setOnClickListener(null)

        currentScene = Screen.COMPLETE
    }

    /**
     * Switching to RETRY also brings the main button back if showLoading had hidden it.
     */
    override fun showError(messageResId: Int) {
        requireView().findViewById<TextView>(R.id.tv_error)?.text = resources.getString(messageResId)
        requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.VISIBLE

        setButtonMode(ButtonMode.RETRY)
    }

    /**
     * Hides the main button while the request is queued; it returns only when setButtonMode runs,
     * through showError or a screen change.
     */
    override fun showLoading() {
        requireView().findViewById<LinearLayout>(R.id.btn_main)?.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.VISIBLE
    }

    /**
     * Does not show btn_main again; on success, showCompleteScreen runs next and its setButtonMode
     * call makes the button visible.
     */
    override fun hideLoading() {
        requireView().findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_btn_watch_img)?.visibility = View.VISIBLE
    }

    /**
     * Clears the loading state and restyles the shared main button for mode. An icoResId of -1
     * hides the icon instead of setting one.
     */
    private fun setButtonMode(mode: ButtonMode) {
        requireView().findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.btn_main)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.btn_main)?.backgroundTintList = ContextCompat.getColorStateList(context!!, mode.tintColorResId)

        requireView().findViewById<TextView>(R.id.tv_btn_watch)?.setText(mode.titleResId)

        requireView().findViewById<ImageView>(R.id.iv_btn_watch_img)?.run {
            if (mode.icoResId != -1) {
                setImageResource(mode.icoResId)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        // WATCH and RETRY both request a new video; only CLOSE dismisses the dialog.
        when (mode) {
            ButtonMode.WATCH -> requireView().findViewById<LinearLayout>(R.id.btn_main)?.setOnClickListener {
                presenter.onWatchClicked()
            }
            ButtonMode.RETRY -> requireView().findViewById<LinearLayout>(R.id.btn_main)?.setOnClickListener {
                presenter.onWatchClicked()
            }
            ButtonMode.CLOSE -> requireView().findViewById<LinearLayout>(R.id.btn_main)?.setOnClickListener {
                presenter.onCloseClicked()
            }
        }
    }

    enum class Screen {
        MAIN,
        COMPLETE
    }

    /**
     * Style of the main button for each state; -1 in icoResId means the button has no icon.
     */
    enum class ButtonMode(val icoResId: Int, val tintColorResId: Int, val titleResId: Int) {
        WATCH(R.drawable.ic_video, R.color.blue, R.string.wheel_increase_btn_watch),
        RETRY(R.drawable.ic_repeat, R.color.blue, R.string.wheel_failed_btn_retry),
        CLOSE(-1, R.color.cacacantgoback, R.string.wheel_increase_btn_close)
    }
}
