/*
 * Presents the game screen by wiring game, booster, wheel, campaign, store and timer streams to
 * the view and turning taps into calls on those managers. onViewCreated subscribes the long-lived
 * streams into destroyDisposables, while every onResume subscribes the board streams into
 * pauseDisposables and resumes the idle timer, which onPause stops. Deck changes arrive as
 * ModificationQueue batches that play one at a time with the UI locked; uiLocks carries that lock
 * as a stream and uiLockFlag mirrors it for synchronous checks in tap handlers. Booster campaigns,
 * field-size events and level popups wait until the lock lifts, and currentProduct links the pause
 * banner stream to the purchase path.
 */
package com.obnenor.merge.game

import android.app.Activity
import androidx.annotation.MainThread
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.animation.subscribeOnIO
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.connectivity.ConnectivityChecker
import com.obnenor.merge.connectivity.LtoRetryEvent
import com.obnenor.merge.connectivity.PauseBannerRetryEvent
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.booster.BoosterType
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.game.decks.StartCondition
import com.obnenor.merge.game.decks.ModificationQueue
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.decks.RefillSet
import com.obnenor.merge.game.level.LevelPopupCoordinator
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.pause.dialog.ProductItemResult
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.tracking.ActivityTracker
import com.obnenor.merge.tracking.CountdownTimerController
import com.obnenor.merge.vibration.VibrationController
import com.obnenor.merge.audio.SoundPlayer
import com.obnenor.merge.prefs.GamePrefs
import com.github.terrakok.cicerone.ResultListenerHandler
import timber.log.Timber
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GamePresenter(
    private val router: AppRouter,
    private val gameController: GameController,
    private val decksManager: DecksManager,
    private val generalPrefs: GamePrefs,
    private val boostersManager: BoosterManager,
    private val premiumController: SubscriptionController,
    private val levelsManager: LevelPopupCoordinator,
    private val wheelManager: WheelManager,
    private val campaignsManager: CampaignsManager,
    private val inAppManager: InAppManager,
    private val soundPlayer: SoundPlayer,
    private val vibrationManager: VibrationController,
    private val analytics: AnalyticsTracker,
    private val boosterRefillAnimationController: RefillQueue,
    private val gameTimeController: CountdownTimerController,
    private val activityTracker: ActivityTracker,
    private val connectivityManager: ConnectivityChecker,
    private val gandalfAnalytics: CampaignTracker
) : MvpPresenter<GameView>() {

    /**
     * Lock state as a stream, seeded with false so subscribers that filter for false get the
     * current unlocked value at once. lockUi pushes true when a deck queue starts playing and
     * unlockUiAndHideTutorial pushes false when it ends; these are the only shown writers.
     */
    private val uiLocks = BehaviorSubject.create<Boolean>().apply { onNext(false) }
    /**
     * Synchronous copy of uiLocks, read by isUiLocked so tap handlers can check the lock without
     * subscribing.
     */
    private val uiLockFlag = AtomicBoolean(false)
    /**
     * Emits once each time the app leaves the foreground (see observeAppForeground). It never
     * completes, so callers of getPauseSubject keep receiving events.
     */
    private val pauseSubject = PublishSubject.create<Unit>()
    /**
     * Product shown in the pause banner. The banner stream sets it, and onBuyProductClicked and
     * the purchase success handler read it, so a purchase is only handled for the product
     * currently on the banner.
     */
    private var currentProduct: InAppProduct? = null
    private var resultLauncher: ResultListenerHandler? = null

    fun getCurrentProduct(): InAppProduct? {
        return currentProduct
    }

    fun setCurrentProduct(currentProduct: InAppProduct?) {
        this.currentProduct = currentProduct
    }

    override fun onDestroyView() {
        super.onDestroyView()
        gameTimeController.stopTimer()
    }

    override fun onPause() {
        super.onPause()
        // Runs before the timer stops, so the controller is reset on every pause whatever the
        // timer is doing.
        gameController.onReset()
        gameTimeController.stopTimer()
    }

    fun showPauseDialog() {
        view.showPauseDialog()
    }

    override fun onResume() {
        super.onResume()
        // The score is refreshed before the board streams subscribe, so scoreChanges observers
        // start from an up-to-date value.
        gameController.refreshScore()
        subscribeBoardStreams()
        resetDeckPositions()
        gameTimeController.resume()
    }

    @MainThread
    fun maybeShowStartTutorial() {
        // Shows the tutorial only on a fresh start: the user has never interacted and there is no
        // move to undo.
        if (!generalPrefs.hasUserInteracted.get() && !gameController.canUndo()) {
            view.showStartTutorial{}
        }
    }

    override fun onViewCreated() {
        // Decks are given to the view before the streams subscribe, so the first deck modification
        // finds the decks already bound.
        view.setDecks(decksManager.decks)
        subscribeGameStreams()
        startIdleTimeout()
    }

    fun observeBoosterRefill(): Observable<RefillSet> = boosterRefillAnimationController.observeNonEmpty()

    fun getUiLocks() = uiLocks

    /**
     * Holds the subscriptions tied to the view's whole lifetime; all of them go into
     * destroyDisposables.
     */
    private fun subscribeGameStreams() {
        uiLocks
            .distinctUntilChanged()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // distinctUntilChanged upstream means the flag is written only when the lock
                // really flips.
                uiLockFlag.set(it)
            }.also(destroyDisposables::add)

        // sample emits only the latest campaign received since the previous sample, and only when
        // uiLocks emits false. The seeded false arrives before any campaign, so campaigns that
        // come while a deck queue plays are delivered once it unlocks. Of three queued campaigns,
        // just the last is presented.
        boostersManager.observeBoosterCampaigns()
            .sample(uiLocks.filter { !it })
            .subscribeOnIO()
            .observeOnMainThread()
            .subscribe {
                campaignsManager.presentCampaign(it)
            }.also(destroyDisposables::add)


        wheelManager.observeWheelState()
            .subscribeOnIO()
            .observeOnMainThread()
            .subscribe {
                view.updateWheelState(it)
            }.also(destroyDisposables::add)

        gameController.mergeSubject
            .observeOnMainThread()
            .subscribe {
                // Each emission of mergeSubject adds free spins, so the number of spins granted
                // follows the number of merge events.
                wheelManager.addFreeSpins()
            }.also(destroyDisposables::add)

        premiumController.observeStatus {
            // The store view gets the inverse of the subscription's active flag, so the store
            // shows as available only while no subscription is active.
            view.updateStoreViewState(!it.isActive)
        }

        Observables.combineLatest(
            premiumController.observePremium(),
            inAppManager.observeGrannyPromo()
        )
            .distinctUntilChanged()
            .subscribe { (premium, promoAvailable) ->
                view.updatePromoIconState(!premium && promoAvailable)
            }.also(destroyDisposables::add)

        // Uses the same unlock sampling as booster campaigns, so the field-fullness log and
        // campaign fire at most once per unlock, however many size events came while the queue
        // played.
        gameController.sizeSubject
            .sample(uiLocks.filter { !it })
            .observeOnMainThread()
            .subscribe {
                analytics.logLtoFieldFullnessReached()
                campaignsManager.presentCampaign(CampaignEvent.FIELD_ALMOST_FILLED)
            }.also(destroyDisposables::add)

        // zip pairs the nth update with the nth false from uiLocks. The replayed false releases
        // the first queue, and after that each queue is released only by the unlock that ends the
        // one before it. So queues play strictly one after another, each waiting for the previous
        // one to finish.
        gameController.uiUpdates
            .subscribeOn(Schedulers.computation())
            .zipWith(uiLocks.filter { !it }) { update, _ -> update }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                processDeckUpdates(it)
            }.also(destroyDisposables::add)

        observeAppForeground()

        campaignsManager.observeActiveOffers()
            .subscribeOn(Schedulers.io())
            .observeOnMainThread()
            .subscribeBy(onNext = {
                view.updateLtoOffers(it)
            }).also(destroyDisposables::add)

        // Navigate to the finish screen
        gameController.gameStates
            .distinctUntilChanged()
            .doOnNext { Timber.d("CURRENT_CONDITION ${it.name}") }
            .filter { it == StartCondition.Condition.FINISHED }
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                router.openScreen(Screens.gameFinishScreen(), true)
            }.also(destroyDisposables::add)


        // switchMap drops the price stream of the previous banner as soon as new banner data
        // arrives, so prices for an outdated product never reach the view.
        campaignsManager.observePauseBannerData()
            .switchMap {
                // Loading the details is started before prices are observed, so the price stream
                // can emit once the details arrive.
                inAppManager.loadProductDetails(listOf(it.inAppProduct.id))
                Observable.combineLatest(
                    Observable.just(it.inAppProduct),
                    inAppManager.observeProductPrices(listOf(it.inAppProduct)),
                    { product, price ->
                        currentProduct = product
                        // currentProduct is set on every price emission, so it always matches the
                        // banner last shown. price.first() needs a non-empty price list; if it
                        // throws, the error goes to onError below, and this subscription stops
                        // there.
                        ProductItemResult(price.first(), it.type, it.showPrice)
                    }
                )
            }
            .observeOnMainThread()
            .subscribeBy(
                onNext = {
                    gandalfAnalytics.logClick(it.campaignType)
                    view.showBanner(it.price, it.showPrice)
                },
                onError = {
                    Timber.e(it, "Can't load banner product.")
                }
            ).also(destroyDisposables::add)

        inAppManager.purchaseSuccesses
            .observeOnMainThread()
            .subscribeBy(onNext = {
                if (currentProduct?.id != it.productId) {
                    // Also returns when currentProduct is null, since a null id never equals the
                    // purchased product id. Purchases started from elsewhere are therefore ignored
                    // here.
                    return@subscribeBy
                }

                currentProduct?.let { product ->
                    inAppManager.handlePurchase(it, product)
                    // The pause dialog is hidden before the result dialog opens, so the result
                    // dialog is not covered by the pause dialog.
                    view.hidePauseDialog()
                    view.showPurchaseResultDialog(product)
                }
            })
            .also(destroyDisposables::add)
    }

    /**
     * Called on every onResume, so these subscriptions go into pauseDisposables and are made again
     * each time the screen comes back.
     */
    private fun subscribeBoardStreams() {
        generalPrefs.maxScore.asObservable()
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(view::updateMaxScore)
            .also(pauseDisposables::add)

        gameController.stackEvents
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.refreshStack(it)
            }.also(pauseDisposables::add)

        gameController.scoreChanges
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.updateScore(it.score)
            }.also(pauseDisposables::add)

        gameController.bonusCardShown
            .subscribeOn(Schedulers.computation())
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The inner if picks the view call; its Boolean result decides whether sound and
                // vibration play, so feedback happens only when the view reports that it changed
                // the bonus display.
                if (if (it) view.stackShowBonus() else view.stackHideBonus()) {
                    soundPlayer.playSeeNextUndo()
                    vibrationManager.vibrateShort()
                }
            }.also(pauseDisposables::add)

        // One subscription per BoosterType value, so adding a new type to the enum gets view
        // updates without further code here.
        BoosterType.values().forEach { booster ->
            boostersManager.observeBooster(booster)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { boosterState ->
                    view.updateBoosterState(booster, boosterState)
                }.also(pauseDisposables::add)
        }

        // Only the active flag of SWAP is used, with distinctUntilChanged, so deck selectability
        // changes only when swap is turned on or off.
        boostersManager.observeBooster(BoosterType.SWAP)
            .map { it.isActive }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.setDeckSelectable(it)
            }.also(pauseDisposables::add)

        levelsManager.popupSignal
            .sample(uiLocks.filter { !it })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The game is saved before the level popup opens, so the progress that reached the
                // new level is stored first.
                gameController.commitSave()
                openNewLevelPopup()
            }.also(pauseDisposables::add)
    }

    private fun isUiLocked() = uiLockFlag.get()

    /**
     * Calls specifyPositions for deck indices 0, 1, 2 and 3.
     */
    private fun resetDeckPositions() = (0 until 4).forEach(view::specifyPositions)

    private fun lockUi() = uiLocks.onNext(true)

    private fun observeAppForeground() {
        // distinctUntilChanged plus the filter emit to pauseSubject once per move to the
        // background; consecutive false values count as one.
        activityTracker.startedObservable()
            .distinctUntilChanged()
            .filter { !it }
            .subscribe {
                pauseSubject.onNext(Unit)
            }.also { destroyDisposables.add(it) }
    }

    /**
     * Plays one batch of deck changes. The lock is raised when the subscription starts, and the
     * deck positions are reset and the lock lifted when the batch completes, fails or is disposed,
     * which in turn lets the next queued batch through.
     */
    private fun processDeckUpdates(queue: ModificationQueue) {
        queue.observe()
            .subscribeOn(Schedulers.computation())
            .concatMap {
                //spread modifications by time
                Observable.just(it)
                    .delay(
                        if (it.args is ModificationQueue.DelayModification) {
                            // concatMap waits for each delayed item before starting the next, so
                            // the delays add up. Delays of 0, 300 and 0 ms show at about 0, 300
                            // and 300 ms, always in queue order.
                            it.args.delayMillis
                        } else 0L,
                        TimeUnit.MILLISECONDS
                    )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { lockUi() }
            .doFinally {
                resetDeckPositions()
                unlockUiAndHideTutorial()
            }
            .subscribe {
                // The score travels with each modification when it is present, so it updates in
                // step with the animation instead of ahead of it.
                it.score?.let(view::updateScore)
                when (val modification = it.args) {
                    is ModificationQueue.BonusRefillAnimation -> {
                        view.showBonusRefillAnimation(modification.refillSet)
                    }
                    is ModificationQueue.BoosterBlackDeleteModification -> {
                        view.showCloudAndUpdateCard(modification.card, object : GameView.GameViewCallback {
                            override fun onCloudStarted() {
                                view.hideTutorial()
                            }

                            override fun onCardChanged() {
                                soundPlayer.playDelete()
                                vibrationManager.vibrateShort()
                            }
                        })
                    }
                    is ModificationQueue.BoosterDeleteModification -> {
                        view.showCloudAndRemoveCard(modification.card, object : GameView.GameViewCallback {
                            override fun onCloudStarted() {
                                view.hideTutorial()
                            }

                            override fun onCardChanged() {
                                soundPlayer.playDelete()
                                vibrationManager.vibrateShort()
                            }
                        })
                    }
                    is ModificationQueue.CollapseFactorModification -> {
                        view.showDrops(modification.deckNum, modification.position)
                        // A factor of 1 or less shows only the drops. A factor of 3 shows a normal
                        // combo and 7 a bonus combo; any other factor above 1, such as 2 or 5,
                        // shows the factor itself.
                        if (modification.factor > 1) {
                            when (modification.factor) {
                                3 -> {
                                    view.showCombo(
                                        modification.deckNum,
                                        modification.position,
                                        bonus = false
                                    )
                                }
                                7 -> {
                                    view.showCombo(
                                        modification.deckNum,
                                        modification.position,
                                        bonus = true
                                    )
                                }
                                else -> {
                                    view.showCollapseFactor(
                                        modification.deckNum,
                                        modification.position,
                                        modification.factor
                                    )
                                }
                            }
                        }
                    }
                    is ModificationQueue.DeleteModification -> {
                        view.removeCard(modification.card)
                        // A bonus-condition delete uses the undo sound with medium vibration; an
                        // ordinary delete uses the drop sound with brief vibration.
                        if (modification.isBonusCondition) {
                            soundPlayer.playSeeNextUndo()
                            vibrationManager.vibrateMedium()
                        } else {
                            soundPlayer.playCatDrop()
                            vibrationManager.vibrateBrief()
                        }
                    }
                    is ModificationQueue.InsertModification -> {
                        soundPlayer.playCatDrop()
                        view.addCard(
                            modification.deckNum,
                            modification.position,
                            modification.card,
                            true
                        )
                    }
                    is ModificationQueue.RefreshModification -> {
                        view.forceRefreshDecks()
                        // Only a refresh caused by undo gives feedback; other refreshes redraw the
                        // decks silently.
                        if (modification.fromUndo) {
                            soundPlayer.playSeeNextUndo()
                            vibrationManager.vibrateShort()
                        }
                    }
                    is ModificationQueue.SwapModification -> {
                        view.swapCards(modification.card1, modification.card2)
                        soundPlayer.playSwap()
                        vibrationManager.vibrateShort()
                    }
                    is ModificationQueue.UpdateCardPositionModification -> {
                        view.moveCardToNewPosition(
                            modification.deckNum,
                            modification.card,
                            modification.newPosition
                        )
                    }
                    is ModificationQueue.UpdateModification -> {
                        view.updateCard(
                            modification.deckNum,
                            modification.position,
                            modification.card
                        )
                    }
                    is ModificationQueue.MergeRainbowModification -> {
                        view.onRainbowCatMerged(
                            modification.card,
                            modification.deckNum,
                            modification.position
                        )
                    }
                }
            }.also(pauseDisposables::add)
    }

    private fun startIdleTimeout() {
        // Reset comes before a new listener is set, so an old countdown cannot fire the new
        // listener.
        gameTimeController.reset()
        // The listener restarts the timer after it presents the campaign, so the idle campaign
        // repeats after every full timeout with no input. onPause stops this cycle and onResume
        // resumes it.
        gameTimeController.onFinishListener = {
            campaignsManager.presentCampaign(CampaignEvent.IDLE_GAME_TIMEOUT)
            gameTimeController.start()
        }
        gameTimeController.start()
    }

    private fun openNewLevelPopup() {
        router.openScreen(Screens.newLevelPopupScreen(), true)
    }

    private fun unlockUiAndHideTutorial() {
        uiLocks.onNext(false)
        view.hideTutorial()
    }

    /**
     * Открывает экран паузы и показывает диалог паузы, когда экран паузы возвращает результат.
     */
    fun registerPauseResultListener() {
        // The listener is registered before navigating, so a result from the settings screen under
        // this key is not missed. The key has to match the one that screen uses when it sends its
        // result.
        resultLauncher = router.setResultListener("extra_result_key"){
            view.showPauseDialog()
        }
        router.navigateTo(Screens.settingsScreen(true))
    }

    fun getPauseSubject() = pauseSubject

    fun onGameExitRequested() {
        gameController.close()
    }

    /**
     * Меняет состояние бустера, если интерфейс не заблокирован.
     */
    private fun applyBoosterState(type: BoosterType, isEnabled: Boolean) {
        if (isUiLocked()) {
            return
        }
        boostersManager.setBoosterActive(type, isEnabled)
    }

    fun onDeleteBoosterClicked(firstClick: Boolean) {
        // Trace: if the booster is available, the first click shows the tutorial (unconsumed) or
        // the highlight (consumed), and a second click hides the tutorial. applyBoosterState then
        // sets active to firstClick, unless the UI is locked. If the booster is unavailable,
        // premium users get the free spin dialog and others the delete campaign, and the method
        // returns without changing state.
        with (BoosterType.DELETE) {
            if (boostersManager.isBoosterAvailable(this)) {
                if (firstClick) {
                    if (boostersManager.isBoosterUnconsumed(this)) {
                        // Both listeners turn the booster off, so closing the tutorial or
                        // highlight cancels the pending delete.
                        view.showDeleteTutorial(listener = {
                            boostersManager.setBoosterActive(BoosterType.DELETE, false)
                        })
                    } else view.highlightDeleteBoosterViews(listener = {
                        boostersManager.setBoosterActive(BoosterType.DELETE, false)
                    })
                } else {
                    view.hideTutorial()
                }
            } else {
                if (premiumController.isPremium()) {
                    view.showFreeWheelSpinDialog()
                    return
                }
                campaignsManager.presentCampaign(CampaignEvent.DELETE_INAPP)
                return
            }
            applyBoosterState(this, firstClick)
        }
    }

    fun onFreeWheelSpinRequested() {
        view.showFreeWheelSpinDialog()
    }

    fun onDeckPositionSelected(position: Int) {
        if (!isUiLocked()) {
            // Taps during a playing deck queue are dropped, not queued.
            gameController.selectDeck(position)
        }
    }

    fun onCardSelectStateChange() {
        if (!isUiLocked()) {
            gameController.useSwap()
        }
    }

    fun onWheelPrizeChosen(prize: WheelPrize) {
        if (premiumController.isPremium()) {
            // Premium users get no offer to increase the prize.
            return
        }
        view.showIncreaseWheelResultDialog(prize)
    }

    fun onGrannyPromoClicked() {
        campaignsManager.presentCampaign(CampaignEvent.GRANNY_INAPP)
    }

    fun onCampaignRequested(campaignEvent: CampaignEvent) {
        if (connectivityManager.isConnected()) {
            campaignsManager.presentCampaign(campaignEvent)
            view.dismissNoInternetDialog()
        } else {
            // The retry event carries the requested campaign, so retrying from the dialog can ask
            // for the same campaign again.
            view.showNoInternetDialog(LtoRetryEvent(campaignEvent))
        }
    }

    fun onUndoClicked() {
        with (BoosterType.UNDO) {
            if (boostersManager.isBoosterAvailable(this)) {
                // An unconsumed undo works in two steps: the first tap shows a tutorial whose
                // listener does the undo, and a tap while any tutorial is showing only hides it
                // without undoing.
                if (boostersManager.isBoosterUnconsumed(this)) {
                    if (view.isTutorialOnScreen()) {
                        view.hideTutorial()
                    } else {
                        view.showUndoTutorial(listener = {
                            gameController.undo()
                            view.hideTutorial()
                        })
                    }
                } else {
                    // With the booster already consumed, undo runs at once. No UI-lock check
                    // happens on this path.
                    gameController.undo()
                }
            } else {
                campaignsManager.presentCampaign(CampaignEvent.UNDO_INAPP)
            }
        }
    }

    /**
     * Follows the same branches as onDeleteBoosterClicked, using the swap tutorial, the swap
     * highlight and the swap campaign.
     */
    fun onSwapBoosterClicked(firstClick: Boolean) {
        with(BoosterType.SWAP) {
            if (boostersManager.isBoosterAvailable(this)) {
                if (firstClick) {
                    if (boostersManager.isBoosterUnconsumed(this)) {
                        view.showSwapTutorial(listener = {
                            boostersManager.setBoosterActive(BoosterType.SWAP, false)
                        })
                    } else view.highlightSwapBoosterViews(listener = {
                        boostersManager.setBoosterActive(BoosterType.SWAP, false)
                    })
                } else {
                    view.hideTutorial()
                }
            } else {
                if (premiumController.isPremium()) {
                    view.showFreeWheelSpinDialog()
                    return
                }
                campaignsManager.presentCampaign(CampaignEvent.SWAP_INAPP)
                return
            }
            applyBoosterState(this, firstClick)
        }
    }

    fun onPauseClicked() {
        if (isUiLocked()) {
            return
        }
        analytics.logPauseTapped()
        showPauseDialog()
    }

    fun onShopClicked() {
        // Premium users cannot open the shop campaign from here, and neither can anyone while the
        // UI is locked.
        if (isUiLocked() || premiumController.isPremium()) {
            return
        }
        analytics.logShopOpened()
        campaignsManager.presentCampaign(CampaignEvent.SHOP_INAPP)
    }

    fun onBuyProductClicked(activity: Activity) {
        // Copied to a local so the null check and later uses see the same product even if the
        // banner stream replaces currentProduct. With no banner product, the click does nothing.
        val product = currentProduct
        if (product != null) {
            // The product event is logged before the connectivity check, so offline attempts are
            // logged as well.
            gandalfAnalytics.logProductEvent(CampaignType.INAPP, product.id)
            if (!connectivityManager.isConnected()) {
                view.showNoInternetDialog(PauseBannerRetryEvent)
                return
            }
            inAppManager.purchase(
                activity = activity,
                productId = product.id
            )
            // Dismisses any no-internet dialog left from an earlier offline attempt once the
            // purchase has been launched.
            view.dismissNoInternetDialog()
        }
    }

    fun onBoosterRefillSelected(refillSet: RefillSet) = gameController.emitRefillSet(refillSet)
}
