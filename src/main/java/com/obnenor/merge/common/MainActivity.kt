/*
 * Hosts the app's single screen container and decides the first screen from consent and tutorial
 * state. onCreate initializes the ad, splash, campaign and review controllers with this activity,
 * attaches the navigator, and routes to a first screen only on a fresh start. After that it
 * handles deep-link extras, watches session and consent streams, and installs a cutout-inset
 * listener. The subscriptions are added to onDestroyDisposable, and the shake listener is active
 * only between onResume and onPause.
 */
package com.obnenor.merge.common

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.session.SessionTracker
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.common.base.BaseActivity
import com.obnenor.merge.common.base.BaseFragment
import com.obnenor.merge.common.navigation.AppScreenNavigator
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.LifecycleNavigationHolder
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.common.splash.SplashViewController
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.debug.ShakeDetector
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.ads.AdsController
import com.obnenor.merge.ads.InterController
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.R
import com.obnenor.merge.game.level.LevelPopupCoordinator
import com.obnenor.merge.notifications.getDeeplinkSource
import com.obnenor.merge.pause.dialog.GamePauseDialog
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.review.RateReviewManager
import com.obnenor.merge.tutorial.TutorialManager
import com.github.terrakok.cicerone.Navigator
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import org.koin.android.ext.android.inject

class MainActivity : BaseActivity() {
    private val navigatorHolder: LifecycleNavigationHolder by inject()
    private val router: AppRouter by inject()
    private val gdpr: ConsentManager by inject()
    private val shaker: ShakeDetector by inject()
    private val sessionTracker: SessionTracker by inject()
    private val premiumController: SubscriptionController by inject()
    private val splashViewController: SplashViewController by activityScope().inject()
    private val adsController: AdsController by inject()
    private val interController: InterController by activityScope().inject()
    private val tutorialManager: TutorialManager by activityScope().inject()
    private val campaignsManager: CampaignsManager by activityScope().inject()
    private val reviewManager: RateReviewManager by activityScope().inject()
    private val levelsManager: LevelPopupCoordinator by inject()
    private val gameController: GameController by activityScope().inject()
    private val gandalfAnalytics: CampaignTracker by inject()
    private val analytics: AnalyticsTracker by inject()

    /**
     * Created lazily on first use in onCreate, so it binds this activity and the R.id.content
     * container only after the instance exists.
     */
    private val navigator: Navigator by lazy { AppScreenNavigator(this, R.id.content) }
    /**
     * Holds the safe top inset of the display cutout from the last insets pass, or 0 when there is
     * no cutout.
     */
    var topInset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Short-edge cutout mode exists only from API 28. It lets content draw under the cutout,
        // which setupInsets then offsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        setContentView(R.layout.v_main_activity)
        // Controllers are initialized with this activity before the navigator is attached and the
        // first screen is routed.
        adsController.init(this)
        interController.init(this)
        splashViewController.init(this)
        campaignsManager.init(this)
        reviewManager.init(this)
        navigatorHolder.register(this)
        navigatorHolder.setNavigator(navigator)
        // A null bundle means a fresh start. On recreation the fragment manager restores its own
        // screens, and routing again would replace them.
        if (savedInstanceState == null) {
            startNavigation()
        }
        // Runs on every creation, including recreation, using the current intent.
        handleDeepLink(intent)
        observeSessionStart()
        setupInsets()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with setNavigator in onCreate.
        navigatorHolder.removeNavigator()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it rather than the launch
        // intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // The debug screen can be opened by shaking only while the activity is in the foreground.
        shaker.startListening(this) { router.navigateTo(Screens.debugScreen()) }
    }

    override fun onPause() {
        super.onPause()
        shaker.stopListening()
    }

    private fun startNavigation() {
        // Without consent the GDPR screen becomes root, and observeGdprStatus moves on once
        // consent arrives.
        if (!gdpr.isGranted()) {
            observeGdprStatus()
            router.newRootScreen(Screens.gdprScreen())
            return
        }
        if (tutorialManager.isTutorialFinished()) {
            // For example, with a level popup open this passes false. If the game is not idle, the
            // new-level popup is then opened over the game screen.
            router.newRootScreen(Screens.gameScreen(!levelsManager.isPopupOpen()))
            if (gameController.isIdle()) {
                return
            }
            if (levelsManager.isPopupOpen()) {
                router.openScreen(Screens.newLevelPopupScreen(), true)
            }
        } else {
            router.newRootScreen(Screens.tutorialScreen())
        }
    }

    private fun handleDeepLink(intent: Intent?) {
        intent?.apply {
            // Intents replayed from the recent apps list are not treated as deep links
            val isLaunchedFromHistory = (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
            // Replayed history launches, missing consent or a missing extra all skip logging.
            // Removing the extra keeps a later pass over the same Intent object from logging it
            // twice.
            if (!isLaunchedFromHistory && gdpr.isGranted() && hasExtra("deeplink")) {
                val source = getDeeplinkSource()
                analytics.logDeepLink(source)
                removeExtra("deeplink")
            }
        }
    }

    private fun observeGdprStatus() {
        // distinctUntilChanged means only a change to true triggers routing, not repeated true
        // values.
        gdpr.granted
            .distinctUntilChanged()
            .subscribeBy { isGranted ->
                if (isGranted) {
                    onGdprGranted()
                }
            }
            .addTo(onDestroyDisposable)
    }

    private fun onGdprGranted() {
        // Consent always leads to the tutorial screen next, whatever the tutorial state is.
        router.newRootScreen(Screens.tutorialScreen())
        campaignsManager.presentCampaign(CampaignEvent.GDPR_CONSENT_GIVEN)
    }

    private fun observeSessionStart() {
        // Session changes are only forwarded once consent has been granted
        Observables
            .combineLatest(
                sessionTracker.observeForeground().distinctUntilChanged(),
                gdpr.granted.filter { it }
            ) { isNewSession, _ ->
                isNewSession
            }
            .subscribeBy { isNewSession ->
                if (isNewSession) {
                    onNewSessionStart()
                } else {
                    onSessionFinished()
                }
            }
            .addTo(onDestroyDisposable)
    }

    private fun onNewSessionStart() {
        gandalfAnalytics.trackAppLaunch()
        gandalfAnalytics.startSession()
        campaignsManager.presentCampaign(CampaignEvent.SESSION_START)

        // take(1) logs the launch with the first subscription status only and then completes.
        premiumController.subscriptionStatusObservable()
            .take(1)
            .subscribeBy {
                analytics.logAppLaunch(it)
            }
            .addTo(onDestroyDisposable)
    }

    private fun onSessionFinished() {
        gandalfAnalytics.stopSession()
    }

    private fun setupInsets() {
        // Reads the cutout's top inset, stores it, and passes it to the fragment in R.id.content
        // if it is a BaseFragment. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<FrameLayout>(R.id.main_container)) { _, insets ->
            topInset = insets.displayCutout?.safeInsetTop ?: 0
            (supportFragmentManager.findFragmentById(R.id.content) as? BaseFragment)?.applyTopInset(topInset)
            insets
        }
    }

    private fun showPauseDialog() {
        // The tag check keeps a second pause dialog from stacking on one that is already shown.
        if (supportFragmentManager.findFragmentByTag("GamePauseDialog") != null)
            return
        GamePauseDialog.create()
            .show(supportFragmentManager, "GamePauseDialog")
    }
}
