/*
 * Runs the game screen. It binds the layout's decks, stack, booster buttons, wheel, store, promo
 * icon and offer panel to a presenter taken from the activity scope. It forwards user input to
 * that presenter and implements GameView so the presenter can push score, deck, stack, wheel and
 * booster state and can start tutorials, dialogs and animations. Every Rx subscription made in
 * onViewCreated is added to compositeDisposable. Deck taps reach the presenter on the computation
 * scheduler, while booster clicks and lock changes arrive on the main thread. One lazily built
 * cloud animation is shared by the two card-change methods: showCloud and hideCloud manage its
 * listeners through updListener so each cloud reports its finish once. Two Handlers loop the store
 * and promo icon animations until onDestroyView clears them.
 */
package com.obnenor.merge.game

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.RenderMode
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.popup.CampaignPopup
import com.obnenor.merge.R
import com.obnenor.merge.ads.BannerController
import com.obnenor.merge.common.base.BaseFragment
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.connectivity.LtoRetryEvent
import com.obnenor.merge.connectivity.NoInternetDialog
import com.obnenor.merge.connectivity.PauseBannerRetryEvent
import com.obnenor.merge.connectivity.RetryEvent
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.booster.BoosterState
import com.obnenor.merge.game.booster.BoosterType
import com.obnenor.merge.game.flight.FlyingCardAnimator
import com.obnenor.merge.game.actions.position.DimOverlayController
import com.obnenor.merge.game.actions.position.Popover.PopoverConfig
import com.obnenor.merge.game.actions.position.Popover.Placement as PopoverPlacement
import com.obnenor.merge.game.boosters.GoalFlyAnimator
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.cards.CardDeck
import com.obnenor.merge.game.cards.CardStack
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.game.increase.IncreaseDialog
import com.obnenor.merge.game.lto.LtoSpotsPanelView
import com.obnenor.merge.game.view.BoosterButton
import com.obnenor.merge.game.view.DecksHolder
import com.obnenor.merge.game.view.GameCardView
import com.obnenor.merge.game.view.StackContainer
import com.obnenor.merge.game.view.StackView
import com.obnenor.merge.game.wheel.FreeWheelSpinsDialog
import com.obnenor.merge.game.wheel.model.LimitedState
import com.obnenor.merge.game.wheel.model.UnlimitedState
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.WheelState
import com.obnenor.merge.pause.dialog.GamePauseDialog
import com.obnenor.merge.store.dialog.PurchaseResultDialog
import com.obnenor.merge.store.model.BoosterType as BonusType
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.animation.Callback
import com.obnenor.merge.animation.addCutoutToMarginTop
import com.obnenor.merge.animation.fadeIn
import com.obnenor.merge.animation.fadeOut
import com.obnenor.merge.animation.format
import com.obnenor.merge.animation.jellyBothAxis
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.animation.onAnimationCompleted
import com.obnenor.merge.animation.removeFromParent
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Implements BonusRefillListener so it can pass itself to bonusRefillAnimator.start. Implements
 * GamePauseDialog.CallbackProvider by supplying gamePauseDialogCallback.
 */
class GameFragment : MvpFragment<GameView, GamePresenter>(), GameView,
    GoalFlyAnimator.BonusRefillListener,
    GamePauseDialog.CallbackProvider {

    companion object {
        private const val ARG_INITIAL_PAUSE = "arg_from_pause"
        /**
         * Stores fromPause under ARG_INITIAL_PAUSE in the arguments bundle; showInitialPause reads
         * it back, and onCreate uses it to open the pause dialog at once.
         */
        fun newInstance(fromPause: Boolean) : GameFragment {
            val fragment = GameFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(ARG_INITIAL_PAUSE, fromPause)
            }
            return fragment
        }
    }

    /**
     * Bound to this fragment in onViewCreated and unbound in onDestroyView, so its lifetime
     * follows the fragment's view.
     */
    private val bannerController: BannerController by activityScope().inject()

    override fun getLayoutId(): Int = R.layout.game_layout

    /**
     * Resolved lazily from the activity scope on first access; every input handler and GameView
     * callback in this fragment goes through it.
     */
    override val presenter: GamePresenter by activityScope().inject()

    /**
     * Left empty; the top cutout margin is instead applied to safeTop through addCutoutToMarginTop
     * in onViewCreated.
     */
    override fun onApplyTopInset(inset: Int, view: View) {
    }

    private val tutorialHelper: DimOverlayController by activityScope().inject()
    /**
     * Mirrors the latest value of tutorialHelper.visibilitySubject. onResume reads it to skip the
     * card relayout while an overlay is up, and isTutorialOnScreen returns it to the presenter.
     */
    private var tutorialOnScreen = false

    /**
     * Shared flight animator; onRainbowCatMerged sets its container, source and destination again
     * on every call before starting it.
     */
    private val rainbowAnimator: FlyingCardAnimator by activityScope().inject()

    /**
     * Reconfigured with a refill set and container on every showBonusRefillAnimation call before
     * start.
     */
    private val bonusRefillAnimator: GoalFlyAnimator by activityScope().inject()

    /**
     * Dismissed in showPauseScreen just before the pause dialog is requested, so a campaign popup
     * is not left open under the pause dialog.
     */
    private val campaignsPresenter: CampaignPopup by inject()

    /**
     * Holds the last pause dialog created by showPauseDialog. hidePauseDialog and showBanner act
     * on it and do nothing while it is null.
     */
    private var pauseDialog: GamePauseDialog? = null
    private var noInternetDialog: NoInternetDialog? = null

    // resources
    private val colorDark : Int by lazy { ContextCompat.getColor(requireContext(), R.color.deckDark) }
    /**
     * Lazy because requireContext needs an attached fragment; first access happens in
     * updateWheelState. colorDark tints the wheel counter when spins remain or are unlimited, and
     * colorGreen tints it when a limited count reaches zero.
     */
    private val colorGreen : Int by lazy { ContextCompat.getColor(requireContext(), R.color.deckGreen) }

    // cloud anim
    private val cloud by lazy {
        // Built once on first use and reused for every cloud. repeatCount 0 means each play runs
        // once, so the end listener and the single 80% update both fire once per play.
        LottieAnimationView(context).apply {
            setAnimation("animations/cloud/data.json")
            repeatCount = 0
            setRenderMode(RenderMode.SOFTWARE)
        }
    }

    /**
     * Non-null only while the current cloud has not yet delivered onFinished. onAnimationCancel
     * checks it to decide whether the finish still has to be delivered, and hideCloud resets it.
     */
    private var updListener: ValueAnimator.AnimatorUpdateListener? = null

    /**
     * Plays the shared cloud over cardView. At animation start the callback gets onStarted and
     * hover is locked. Once 80% of the animation has run, it gets onFinished. On cancel before that
     * it also gets onFinished, so the card change is still applied once. Hover is unlocked on end or
     * cancel.
     */
    private fun showCloud(cardView: GameCardView, callback: Callback) {

        // A cloud still running from an earlier call is cancelled first. Its cancel listener then
        // hides it and delivers that call's onFinished before the new listeners are attached.
        cloud.cancelAnimation()

        // Window coordinates of the card are used as translations of the cloud inside gameBg, so
        // the cloud lands over the card.
        val location = IntArray(2)
        cardView.getLocationInWindow(location)

        // Example: a card 100 px tall at window y=500 gives a cloud 320 px tall with translationY
        // 200. It spans 200..520, so it stands above the card and its lower 20 px overlap the
        // card's top edge. Its width equals the card's width.
        val cloudHeight = (cardView.height * 3.2f).roundToInt()
        val params = RelativeLayout.LayoutParams(
            cardView.width,
            cloudHeight
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        cloud.translationX = location[0].toFloat()
        cloud.translationY = location[1] - (cardView.height * 3f)
        // A high Z keeps the cloud drawn above sibling views with lower elevation inside gameBg.
        cloud.translationZ = 100f
        cloud.layoutParams = params

        // Pivot at the cloud's bottom edge, the part that overlaps the card.
        cloud.pivotY = cloudHeight.toFloat()

        // Attached anew on every call; hideCloud removes all animator listeners, so listeners from
        // an earlier cloud do not pile up once that cloud has ended or been cancelled.
        cloud.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            // onFinished has already been delivered by the update listener at 80%, so the end
            // handler only detaches the cloud and re-enables hover.
            override fun onAnimationEnd(animation: Animator) {
                hideCloud()
                requireView().findViewById<DecksHolder>(R.id.decksContainer).lockHover = false
            }

            override fun onAnimationCancel(animation: Animator) {
                // Captured before hideCloud, because hideCloud nulls updListener. A cancel after
                // the 80% point sees null and does not deliver the finish a second time.
                val pending = updListener != null
                hideCloud()
                if (pending) callback.onFinished()
                requireView().findViewById<DecksHolder>(R.id.decksContainer).lockHover = false
            }

            override fun onAnimationStart(animation: Animator) {
                callback.onStarted()
                // Hover on the decks is blocked while the cloud plays; the end and cancel handlers
                // are the only places that release it.
                requireView().findViewById<DecksHolder>(R.id.decksContainer).lockHover = true
            }
        })

        // Fires only once: after onFinished the listener removes itself, so later frames past 0.8
        // and a later cancel do not repeat it.
        updListener = ValueAnimator.AnimatorUpdateListener { animation ->
            if (animation.animatedFraction >= 0.8f) {
                // Example: on a 1000 ms play this runs at the first frame at or past 800 ms, so
                // the card change becomes visible while the cloud still covers it.
                callback.onFinished()
                cloud.removeUpdateListener(updListener)
                updListener = null
            }
        }

        cloud.addAnimatorUpdateListener(updListener)

        // hideCloud detaches the view after each play, so it is normally re-added here; the parent
        // check avoids adding it twice when it is still attached.
        if (cloud.parent == null) requireView().findViewById<ConstraintLayout>(R.id.gameBg).addView(cloud)

        // Playback begins only once the Lottie composition is loaded; onStarted and the hover lock
        // follow from the start event.
        cloud.addLottieOnCompositionLoadedListener { cloud.playAnimation() }

    }

    /**
     * Resets the shared cloud to a clean state: no parent, no animator listeners and no update
     * listener. The next showCloud then starts from nothing.
     */
    private fun hideCloud() {
        cloud.removeFromParent()
        cloud.removeAllAnimatorListeners()
        updListener?.let { cloud.removeUpdateListener(it) }
        updListener = null
    }

    /**
     * Created with the no-argument Handler, so both handlers post to the looper of the thread that
     * constructs the fragment. onDestroyView clears their pending replays.
     */
    private val storeAnimationHandler = Handler()
    private val promoAnimationHandler = Handler()

    /**
     * False when the fragment has no arguments or the flag is absent.
     */
    val showInitialPause: Boolean
        get() = arguments?.getBoolean(ARG_INITIAL_PAUSE) ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // open the pause dialog right away when the fragment was created from pause
        if (showInitialPause) {
            // Runs before any view exists; showPauseDialog only needs childFragmentManager. Its
            // tag check skips this when a dialog with that tag is already registered.
            showPauseDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pushes the safe top area down below any display cutout.
        requireView().findViewById<View>(R.id.safeTop).addCutoutToMarginTop()

        bannerController.bind(this)

        // Keeps tutorialOnScreen in step with the overlay; values are observed on the main thread.
        tutorialHelper.visibilitySubject.observeOnMainThread()
            .subscribe {
                tutorialOnScreen = it
            }.addTo(compositeDisposable)

        // Each refill selection is logged before and after the switch to the main thread, then
        // handed to presenter.onBoosterRefillSelected there.
        presenter.observeBoosterRefill()
            .doOnNext { Timber.d("getRefillBoostersQueue $it") }
            .observeOnMainThread()
            .doOnNext { Timber.d("getRefillBoostersQueue $it >>>") }
            .subscribe {
                presenter.onBoosterRefillSelected(it)
            }.addTo(compositeDisposable)

        // distinctUntilChanged means the buttons are touched only when the lock flips. While
        // locked, undo, delete, swap and the wheel button are all disabled.
        presenter.getUiLocks()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { locked ->
                requireView().findViewById<BoosterButton>(R.id.btnBoosterUndo).isEnabled = !locked
                requireView().findViewById<BoosterButton>(R.id.btnBoosterDelete).isEnabled = !locked
                requireView().findViewById<BoosterButton>(R.id.btnBoosterSwap).isEnabled = !locked
                requireView().findViewById<LottieAnimationView>(R.id.btnWheel).isEnabled = !locked
            }
            .addTo(compositeDisposable)

        // Deck position taps are delivered to onDeckPositionSelected on a computation thread, not
        // on the main thread.
        view.findViewById<DecksHolder>(R.id.decksContainer)
            .deckClicks
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .subscribe { presenter.onDeckPositionSelected(it) }
            .addTo(compositeDisposable)

        // Card selection state changes are also forwarded on a computation thread, with no
        // payload.
        view.findViewById<DecksHolder>(R.id.decksContainer)
            .selectCardObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .subscribe { presenter.onCardSelectStateChange() }
            .addTo(compositeDisposable)

        // debounce(300 ms) drops bursts. Example: taps at 0, 100 and 200 ms yield a single
        // onUndoClicked about 300 ms after the last tap. The call is delivered on the main thread.
        view.findViewById<BoosterButton>(R.id.btnBoosterUndo)
            .clicks
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presenter.onUndoClicked() }
            .addTo(compositeDisposable)

        // Same 300 ms debounce as undo; the emitted click carries the button's selected flag,
        // which is passed to the presenter.
        view.findViewById<BoosterButton>(R.id.btnBoosterSwap)
            .clicks
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presenter.onSwapBoosterClicked(it.selected) }
            .addTo(compositeDisposable)

        view.findViewById<BoosterButton>(R.id.btnBoosterDelete)
            .clicks
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presenter.onDeleteBoosterClicked(it.selected) }
            .addTo(compositeDisposable)

        // Zero-sized layouts are filtered out, repeated sizes are dropped and the result is
        // debounced for 100 ms. Example: sizes (0,0), (1080,900), (1080,900) lead to one
        // maybeShowStartTutorial call once the size holds for 100 ms.
        view.findViewById<DecksHolder>(R.id.decksContainer)
            .onSizeChanged
            .subscribeOn(Schedulers.computation())
            .filter { size -> size.x > 0 && size.y > 0 }
            .distinctUntilChanged()
            .debounce(100, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .subscribe {
                presenter.maybeShowStartTutorial()
            }
            .addTo(compositeDisposable)

        // Each pause event goes through showPauseScreen, which only acts when this fragment is the
        // top visible one.
        presenter.getPauseSubject()
            .observeOnMainThread()
            .subscribe {
                showPauseScreen()
            }.addTo(compositeDisposable)

        // The pause button does not open the dialog itself; the presenter decides.
        view.findViewById<ImageButton>(R.id.pause).setOnClickListener {
            presenter.onPauseClicked()
        }

        view.findViewById<LottieAnimationView>(R.id.btnWheel).setOnClickListener {
            presenter.onFreeWheelSpinRequested()
        }

        view.findViewById<LottieAnimationView>(R.id.promoIcon).setOnClickListener {
            presenter.onGrannyPromoClicked()
        }

        // Offer taps pass the tapped campaign straight to the presenter.
        view.findViewById<LtoSpotsPanelView>(R.id.lto_panel).onLimitedOfferClick = { campaign ->
            presenter.onCampaignRequested(campaign)
        }

        // Both helpers look up views, so they run after the view and its subscriptions are set up.
        initStoreView()
        initRainbowConfettiAnimation()
    }

    /**
     * Keeps the wheel confetti hidden whenever it is not playing; showWheelBonusAnimation makes it
     * visible again before each play.
     */
    private fun initRainbowConfettiAnimation() {
        requireView().findViewById<LottieAnimationView>(R.id.wheelConfetti).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<ImageView>(R.id.wheelConfetti).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
                requireView().findViewById<ImageView>(R.id.wheelConfetti).visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    /**
     * The store icon plays once at once; each completion schedules one replay 30 s later. Clearing
     * the handler first keeps at most one replay queued, giving a play then a 30 s pause in a
     * loop.
     */
    private fun initStoreView() {
        requireView().findViewById<LottieAnimationView>(R.id.btnStore).onAnimationCompleted {
            storeAnimationHandler.removeCallbacksAndMessages(null)
            storeAnimationHandler.postDelayed({
                // Uses a safe call on the view lookup; onDestroyView removes pending replays from
                // this handler.
                requireView().findViewById<LottieAnimationView>(R.id.btnStore)?.playAnimation()
            }, 30000)
        }
        requireView().findViewById<LottieAnimationView>(R.id.btnStore).playAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.btnStore).setOnClickListener { presenter.onShopClicked() }
    }

    /**
     * Stops both icon replay loops and releases the banner binding made in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        storeAnimationHandler.removeCallbacksAndMessages(null)
        promoAnimationHandler.removeCallbacksAndMessages(null)
        bannerController.unbind()
    }

    override fun onPause() {
        // Cancelling fires the cloud's cancel listener, which still delivers a pending onFinished
        // and releases the hover lock before the fragment pauses.
        if (cloud.isAnimating) cloud.cancelAnimation()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!tutorialOnScreen) {
            // Cards are laid out again on return unless a tutorial overlay is shown, as tracked by
            // tutorialOnScreen.
            requireView().findViewById<DecksHolder>(R.id.decksContainer).relayoutCards()
        }
    }

    private fun showRainbowConfettiAnimation(deckNum: Int, position: Int) {
        // Does nothing when no deck exists for deckNum.
        val deck = requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)
        deck?.playRainbowDrop(position)
    }

    private fun showWheelBonusAnimation() {
        // The confetti view is made visible here because its animator listener sets it to GONE at
        // end or cancel.
        requireView().findViewById<LottieAnimationView>(R.id.btnWheel)?.playAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.wheelConfetti)?.let {
            it.visibility = View.VISIBLE
            it.playAnimation()
        }
    }

    private fun showPauseScreen() {
        // show pause screen only if it's our fragment on the screen
        val fragmentManager = requireActivity().supportFragmentManager
        // findLast over visible fragments picks the last visible one in the activity's fragment
        // manager. The pause is only acted on when that is this fragment; otherwise the event is
        // ignored.
        val topVisibleFragment =
            fragmentManager.fragments.findLast { fragment -> fragment.isVisible }
        if (topVisibleFragment != null && topVisibleFragment == this) {
            campaignsPresenter.dismiss()
            presenter.showPauseDialog()
        }
    }

    //region implements GameView

    override fun isTutorialOnScreen(): Boolean = tutorialOnScreen

    override fun updateScore(score: Int) {
        // The score is shown through format, then the text view pulses on both axes at scale 1.3.
        requireView().findViewById<TextView>(R.id.tvScore).text = score.format()
        requireView().findViewById<TextView>(R.id.tvScore).jellyBothAxis(1.3f)
    }

    override fun setDeckSelectable(selectable: Boolean) {
        requireView().findViewById<DecksHolder>(R.id.decksContainer).setCardSelectable(selectable)
    }

    override fun setDecks(decks: HashMap<Int, CardDeck>) {
        requireView().findViewById<DecksHolder>(R.id.decksContainer).setDecks(decks)
    }

    override fun updateMaxScore(score: Int) {
        requireView().findViewById<TextView>(R.id.tvMaxScore).text = score.format()
        requireView().findViewById<TextView>(R.id.tvMaxScore).jellyBothAxis(1.3f)
    }

    override fun updateScore(score: GameController.ScoreChanges.ScoreStep) {
        // Updates the total and then shows the added amount as a fading "+" hint.
        updateScore(score.score)
        showScoreHint(score)
    }

    override fun refreshStack(stack: CardStack.Snapshot) {
        requireView().findViewById<StackView>(R.id.stack)
            .setStack(stack)
    }

    override fun stackShowBonus(): Boolean {
        // Returns the result of the stack view's tryFlip to the caller.
        return requireView().findViewById<StackView>(R.id.stack)
            .tryFlip()
    }

    override fun stackHideBonus(): Boolean {
        // Returns the result of tryUnflip to the caller.
        return requireView().findViewById<StackView>(R.id.stack)
            .tryUnflip()
    }

    override fun forceRefreshDecks() {
        requireView().findViewById<DecksHolder>(R.id.decksContainer).relayoutCards()
    }

    override fun showDeleteTutorial(canceled: () -> Unit) {
        // Targets are the decks' top cards plus the delete button. The deck container is
        // passthrough so the player can still tap cards through the overlay. The popover anchors
        // on the decks with the builder's default placement.
        tutorialHelper.setTargets(
            requireView().findViewById<DecksHolder>(R.id.decksContainer).topCards
                .apply { add(requireView().findViewById<BoosterButton>(R.id.btnBoosterDelete)) })

        tutorialHelper.setPassthroughViews(
            requireView().findViewById<DecksHolder>(R.id.decksContainer))

        tutorialHelper.setPopoverConfig(
            PopoverConfig.PopoverConfigBuilder().apply {
                setAnchorAndPlacement(requireView().findViewById<DecksHolder>(R.id.decksContainer))
                setIcon(ContextCompat.getDrawable(context!!, R.drawable.help_deck_tutorial_details))
                setMessage(getString(R.string.help_deck_tutorial_details_place))
            }.build())

        tutorialHelper.showOn(requireView().findViewById<ConstraintLayout>(R.id.gameBg),
            canceled)
    }

    override fun showUndoTutorial(action: () -> Unit) {
        // Highlights the undo button, decks and stack. The popover is centred on the decks with a
        // "yes" title, and its click runs action. The cancel callback passed to showOn is empty,
        // so only that click triggers action.
        tutorialHelper.setTargetViews(
            requireView().findViewById<BoosterButton>(R.id.btnBoosterUndo),
            requireView().findViewById<DecksHolder>(R.id.decksContainer),
            requireView().findViewById<StackContainer>(R.id.stackHolder))

        tutorialHelper.setPopoverConfig(
            PopoverConfig.PopoverConfigBuilder().apply {
                setAnchorAndPlacement(requireView().findViewById<DecksHolder>(R.id.decksContainer), PopoverPlacement.CENTER)
                setIcon(ContextCompat.getDrawable(context!!, R.drawable.help_undo_tutorial))
                setMessage(getString(R.string.help_undo_tutorial_description))
                setTitle(getString(R.string.yes))
                setListener(View.OnClickListener { action() })
            }.build())

        tutorialHelper.showOn(requireView().findViewById<ConstraintLayout>(R.id.gameBg),
            { })
    }

    override fun showSwapTutorial(canceled: () -> Unit) {
        // Highlights the swap button and decks, with the popover on the decks in default
        // placement; canceled is forwarded to showOn.
        tutorialHelper.setTargetViews(
            requireView().findViewById<BoosterButton>(R.id.btnBoosterSwap),
            requireView().findViewById<DecksHolder>(R.id.decksContainer))

        tutorialHelper.setPopoverConfig(
            PopoverConfig.PopoverConfigBuilder().apply {
                setAnchorAndPlacement(requireView().findViewById<DecksHolder>(R.id.decksContainer))
                setIcon(ContextCompat.getDrawable(context!!, R.drawable.help_swap_tutorial))
                setMessage(getString(R.string.help_swap_tutorial_description))
            }.build())

        tutorialHelper.showOn(requireView().findViewById<ConstraintLayout>(R.id.gameBg),
            canceled)
    }


    override fun highlightDeleteBoosterViews(canceled: () -> Unit) {
        // Same targets and passthrough as showDeleteTutorial, but no popover config is set here.
        tutorialHelper.setTargets(
            requireView().findViewById<DecksHolder>(R.id.decksContainer).topCards
                    .apply { add(requireView().findViewById<BoosterButton>(R.id.btnBoosterDelete)) })

        tutorialHelper.setPassthroughViews(
            requireView().findViewById<DecksHolder>(R.id.decksContainer))


        tutorialHelper.showOn(requireView().findViewById<ConstraintLayout>(R.id.gameBg),
            canceled)
    }

    override fun highlightSwapBoosterViews(canceled: () -> Unit) {
        // Highlights decks and the swap button without setting a popover config.
        tutorialHelper.setTargetViews(
            requireView().findViewById<DecksHolder>(R.id.decksContainer),
            requireView().findViewById<BoosterButton>(R.id.btnBoosterSwap))

        tutorialHelper.showOn(requireView().findViewById<ConstraintLayout>(R.id.gameBg),
            canceled)
    }

    override fun hideTutorial() {
        // Hides the overlay with an empty follow-up action.
        tutorialHelper.hideThen { }
    }

    override fun showStartTutorial(canceled: () -> Unit) {
        // Posted to the deck container's message queue so it runs after pending layout. The view
        // is checked again inside because the fragment's view may be gone by the time the runnable
        // runs.
        requireView().findViewById<DecksHolder>(R.id.decksContainer)?.post {
            if (view?.findViewById<DecksHolder>(R.id.decksContainer) == null) return@post

            tutorialHelper.setTargetViews(requireView().findViewById<DecksHolder>(R.id.decksContainer),
                requireView().findViewById<StackContainer>(R.id.stackHolder))
            tutorialHelper.setEnabled(false)

            tutorialHelper.setPopoverConfig(
                PopoverConfig.PopoverConfigBuilder().apply {
                    // The popover sits below the decks and carries only a message, without icon or
                    // title.
                    setAnchorAndPlacement(requireView().findViewById<DecksHolder>(R.id.decksContainer), PopoverPlacement.BELOW)
                    setMessage(getString(R.string.help_first_steps_description_play))
                }.build())

            tutorialHelper.showOn(requireView().findViewById<ConstraintLayout>(R.id.gameBg),
                canceled)
        }
    }

    override fun specifyPositions(deckNum: Int) {
        // Asks the deck for deckNum to add all its cards; no-op when that deck is missing.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)?.addAllCards()
    }

    override fun addCard(deckNum: Int, position: Int, card: Card, animate: Boolean) {
        // Places the card at position in the given deck, with or without animation as requested.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)?.addCardAt(position, card, animate)
    }

    override fun showFreeWheelSpinDialog() {
        // Shown on the activity's fragment manager; the chosen prize goes back to the presenter.
        FreeWheelSpinsDialog.show(requireActivity().supportFragmentManager) { wp ->
            presenter.onWheelPrizeChosen(wp)
        }
    }

    override fun showIncreaseWheelResultDialog(result: WheelPrize) {
        // Shown on this fragment's child fragment manager with the prize to display.
        IncreaseDialog.show(childFragmentManager, result)
    }

    /**
     * Overloads Fragment.getView with a booster type. UNDO, DELETE and SWAP map to their buttons,
     * and any other type maps to the wheel button. showBonusRefillAnimation uses the result as the
     * view to pulse.
     */
    override fun getView(bonusType: BonusType): View? = when (bonusType) {
        BonusType.UNDO -> requireView().findViewById<BoosterButton>(R.id.btnBoosterUndo)
        BonusType.DELETE -> requireView().findViewById<BoosterButton>(R.id.btnBoosterDelete)
        BonusType.SWAP -> requireView().findViewById<BoosterButton>(R.id.btnBoosterSwap)
        else -> requireView().findViewById<LottieAnimationView>(R.id.btnWheel)
    }

    override fun showPurchaseResultDialog(product: InAppProduct) {
        // Shown on the activity's fragment manager for the given product.
        PurchaseResultDialog.show(activity!!.supportFragmentManager, product)
    }

    override fun updateStoreViewState(visible: Boolean) {
        // Store icon and its counter are shown or hidden together.
        requireView().findViewById<LottieAnimationView>(R.id.btnStore)?.isVisible = visible
        requireView().findViewById<TextView>(R.id.store_counter)?.isVisible = visible
    }

    override fun swapCards(card1: Card, card2: Card) {
        // Delegates the visual swap of both cards to the deck holder.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).swapCards(card1, card2)
    }

    override fun updateWheelState(state: WheelState) {
        // A limited state with count > 0 gets a dark tint and shows the count; for example, a
        // count of 3 shows "3". At zero it turns green, hides the count and shows update_version.
        // An unlimited state is dark and shows only the unlimited icon. Any other WheelState
        // leaves the views unchanged.
        if (state is LimitedState) {

            requireView().findViewById<ImageView>(R.id.unlimited)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.update_version)?.visibility = View.GONE

            if (state.count > 0) {
                requireView().findViewById<RelativeLayout>(R.id.wheelCounterGroup).background.setColorFilter(
                    colorDark,
                    PorterDuff.Mode.SRC_ATOP
                )
                requireView().findViewById<TextView>(R.id.count)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.count)?.text = state.count.toString()
            } else {
                requireView().findViewById<RelativeLayout>(R.id.wheelCounterGroup).background.setColorFilter(
                    colorGreen,
                    PorterDuff.Mode.SRC_ATOP
                )
                requireView().findViewById<TextView>(R.id.count)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.update_version)?.visibility = View.VISIBLE
            }

        } else if (state is UnlimitedState) {
            requireView().findViewById<RelativeLayout>(R.id.wheelCounterGroup).background.setColorFilter(
                colorDark,
                PorterDuff.Mode.SRC_ATOP
            )
            requireView().findViewById<ImageView>(R.id.unlimited)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.update_version)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.count)?.visibility = View.GONE
        }
    }

    override fun updatePromoIconState(visible: Boolean) {
        // When visible, the promo icon loops like the store icon but replays 18 s after each
        // completion, with at most one replay queued.
        requireView().findViewById<LottieAnimationView>(R.id.promoIcon)?.isVisible = visible
        if (visible) {
            requireView().findViewById<LottieAnimationView>(R.id.promoIcon)?.onAnimationCompleted {
                promoAnimationHandler.removeCallbacksAndMessages(null)
                promoAnimationHandler.postDelayed({
                    requireView().findViewById<LottieAnimationView>(R.id.promoIcon)?.playAnimation()
                }, 18000)
            }
            requireView().findViewById<LottieAnimationView>(R.id.promoIcon).playAnimation()
        }
    }

    override fun onRainbowCatMerged(card: Card, deckNum: Int, position: Int) {
        // Returns without animating if the merged card has no view or the wheel button is missing.
        val sourceView = requireView().findViewById<DecksHolder>(R.id.decksContainer).findCardView(card) ?: return
        val destView = requireView().findViewById<LottieAnimationView>(R.id.btnWheel) ?: return

        rainbowAnimator.withContainer(requireView().findViewById<ConstraintLayout>(R.id.gameBg))
        rainbowAnimator.withSource(sourceView)
        rainbowAnimator.withDest(destView)

        // The flight runs from the card to the wheel button; one lambda plays the rainbow drop at
        // the card's deck position and the other plays the wheel bonus animation.
        rainbowAnimator.showFlight({ showRainbowConfettiAnimation(deckNum, position) },
            { showWheelBonusAnimation() })
    }

    private fun showScoreHint(step: GameController.ScoreChanges.ScoreStep) {
        // Shows "+" followed by the formatted amount, fades in over 100 ms, then fades out over
        // 1000 ms once the fade-in finishes.
        requireView().findViewById<TextView>(R.id.score_hint)?.text = "+${step.amountAdded.format()}"
        requireView().findViewById<TextView>(R.id.score_hint)?.fadeIn(100, object : Callback {
            override fun onFinished() {
                requireView().findViewById<TextView>(R.id.score_hint)?.fadeOut(1000)
            }

            override fun onStarted() {}
        })
    }

    override fun showPauseDialog() {
        // A dialog with this tag already registered blocks a second one, including the one opened
        // from onCreate.
        if (childFragmentManager
                .findFragmentByTag("GamePauseDialog") != null) return

        pauseDialog = GamePauseDialog.create()
        pauseDialog?.show(childFragmentManager, "GamePauseDialog")
    }

    override fun hidePauseDialog() {
        // Dismisses the last dialog created here; no-op when none was created.
        pauseDialog?.dismiss()
    }

    override fun removeCard(card: Card) {
        // Removes the card's view via the deck holder; also called at the 80% point of
        // showCloudAndRemoveCard.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).removeCard(card)
    }

    override fun moveCardToNewPosition(deckNum: Int, card: Card, newPosition: Int) {
        // The move is always animated; no-op when the deck is missing.
        requireView().findViewById<DecksHolder>(R.id.decksContainer)
            .getDeck(deckNum)
            ?.moveCard(card, newPosition, true)
    }

    override fun updateCard(deckNum: Int, position: Int, card: Card) {
        // Refreshes the card shown at position in the given deck.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)?.updateCardAt(position, card)
    }

    /**
     * The cloud's start maps to listener.onCloudStarted. At 80% progress, or on cancel, the card's
     * timestamp is emitted, its counter pulses and listener.onCardChanged runs. Nothing is called if
     * the card has no view.
     */
    override fun showCloudAndUpdateCard(card: Card, listener: GameView.GameViewCallback) {
        val cardView = requireView().findViewById<DecksHolder>(R.id.decksContainer).findCardView(card) ?: return

        showCloud(
            cardView = cardView,
            callback = object : Callback {
                override fun onFinished() {
                    card.emitTimestamp()
                    cardView.pulseCounter()
                    listener.onCardChanged()
                }

                override fun onStarted() {
                    listener.onCloudStarted()
                }
            }
        )
    }

    /**
     * Same timing as showCloudAndUpdateCard, but the 80% point removes the card before
     * listener.onCardChanged.
     */
    override fun showCloudAndRemoveCard(card: Card, listener: GameView.GameViewCallback) {
        val cardView = requireView().findViewById<DecksHolder>(R.id.decksContainer)
            .findCardView(card) ?: return

        showCloud(
            cardView = cardView,
            callback = object : Callback {
                override fun onFinished() {
                    removeCard(card)
                    listener.onCardChanged()
                }

                override fun onStarted() {
                    listener.onCloudStarted()
                }
            }
        )
    }

    override fun showCombo(deckNum: Int, position: Int, isSuperCombo: Boolean) {
        // The deck shows a combo icon at position, with isSuperCombo choosing the kind.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)?.showIcon(position, isSuperCombo)
    }

    override fun showCollapseFactor(deckNum: Int, position: Int, factor: Int) {
        // Shows factor as a count label on the card at position.
        requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)?.showCountLabel(position, factor)
    }

    override fun showDrops(deckNum: Int, position: Int) {
        requireView().findViewById<DecksHolder>(R.id.decksContainer).getDeck(deckNum)?.playDrops(position)
    }

    override fun updateBoosterState(type: BoosterType, state: BoosterState) {
        // SEE_NEXT has no button on this screen, so its state updates are dropped.
        val boosterButton = when (type) {
            BoosterType.SWAP -> requireView().findViewById<BoosterButton>(R.id.btnBoosterSwap)
            BoosterType.UNDO -> requireView().findViewById<BoosterButton>(R.id.btnBoosterUndo)
            BoosterType.DELETE -> requireView().findViewById<BoosterButton>(R.id.btnBoosterDelete)
            BoosterType.SEE_NEXT -> return
        }

        boosterButton?.setState(state)
    }

    override fun dismissNoInternetDialog() {
        noInternetDialog?.dismiss()
    }

    override fun showNoInternetDialog(event: RetryEvent) {
        // avoid showing more than one dialog
        if (childFragmentManager.findFragmentByTag("NoInternetDialog")?.let {
                (it as? DialogFragment)?.dialog?.isShowing
            } == true
        ) return

        noInternetDialog = NoInternetDialog.create(event)
        noInternetDialog?.show(childFragmentManager, "NoInternetDialog")
    }

    override fun handleRetryNoInternetDialog(event: RetryEvent) {
        // An offer retry requests the campaign again and a pause banner retry restarts the
        // purchase with the activity; other event types are ignored.
        when (event) {
            is LtoRetryEvent -> {
                presenter.onCampaignRequested(event.campaignEvent)
            }
            is PauseBannerRetryEvent -> {
                presenter.onBuyProductClicked(requireActivity())
            }
        }
    }

    override fun showBonusRefillAnimation(refillSet: RefillSet) {
        bonusRefillAnimator.withRefillSet(refillSet)
        bonusRefillAnimator.withContainer(requireView().findViewById<ConstraintLayout>(R.id.gameBg))
        // Passes this fragment as the refill listener. The middle callback receives a booster type
        // for each arriving item and pulses its view at scale 1.03; the start and completion
        // callbacks only log.
        bonusRefillAnimator.start(this,
            { Timber.d("onStart") },
            {
                getView(it)?.jellyBothAxis(1.03f)
            },
            {
                Timber.d("onComplete")
            }
        )
    }

    override fun showBanner(price: String, isPriceVisible: Boolean) {
        // Forwarded to the pause dialog when one has been created here, otherwise dropped.
        pauseDialog?.showBanner(price, isPriceVisible)
    }

    override fun updateLtoOffers(offers: List<LtoInfo>) {
        // Rebuilds the offer spots from the given list.
        requireView().findViewById<LtoSpotsPanelView>(R.id.lto_panel).setupOffersViews(offers)
    }

    override fun gamePauseDialogCallback(): GamePauseDialog.GamePauseDialogCallback {
        return object : GamePauseDialog.GamePauseDialogCallback {
            override fun onCloseRequested() {
                // Closing the pause dialog is reported to the presenter, which registers its pause
                // result listener.
                presenter.registerPauseResultListener()
            }

            override fun onRetryRequested(event: RetryEvent) {
                // The retry goes to whatever BaseFragment currently sits in R.id.content, which
                // may be this fragment or another screen; nothing happens if that fragment is not
                // a BaseFragment.
                val fragment = (requireActivity().supportFragmentManager.findFragmentById(R.id.content)
                        as? BaseFragment)
                fragment?.handleRetryNoInternetDialog(event)
            }
        }
    }
}
