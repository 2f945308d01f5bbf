/*
 * Switches a ViewSwitcher between a content child and a splash child, keeping the splash on screen
 * for a minimum time. init must run first so the switcher is found. show records when the splash
 * appeared and for how long it must stay. hide works out the time still owed and schedules the
 * switch back on the main thread through an Rx delay. The pending switch is kept in a disposable,
 * which a later show or onDestroy cancels.
 */
package com.obnenor.merge.common.splash

import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.merge.ads.ActivityScoped
import com.obnenor.merge.game.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Класс, контролирующий отображение лоадер-вью
 **/
class SplashViewController : ActivityScoped() {

    private lateinit var viewSwitcher: ViewSwitcher
    private var disposable: Disposable? = null
    private var showStartTime = 0L
    private var minShowTime = 0L

    /**
     * Guard used by show and hide so they never touch viewSwitcher before an activity is attached.
     */
    private fun isInitialized() = activity != null

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun init(activity: AppCompatActivity) {
        super.init(activity)
        viewSwitcher = activity.findViewById(R.id.viewSwitcher)
    }

    fun show(minTime: Long = 1000L) {
        if (!isInitialized()) {
            Timber.w("Can't show splash view. Splash controller was not initialized.")
            return
        }

        minShowTime = minTime
        showStartTime = System.currentTimeMillis()

        // Cancels a pending hide so it cannot switch away from the splash that is being shown now.
        disposable?.dispose()
        viewSwitcher.displayedChild = SPLASH_VIEW_INDEX
    }

    fun hide() {
        if (!isInitialized()) {
            Timber.w("Can't hide splash view. Splash controller was not initialized.")
            return
        }

        // Example: with minTime 1000, hide called 300 ms after show gives a delay of 700 ms, and
        // hide called after 1500 ms gives 0.
        val elapsed = System.currentTimeMillis() - showStartTime
        val delay = if (elapsed >= minShowTime) 0L
        else minShowTime - elapsed

        // Replaces any earlier disposable without disposing it, so calling hide twice leaves two
        // switches scheduled.
        disposable = Observable.just(0)
            .delay(delay, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    viewSwitcher.displayedChild = CONTENT_VIEW_INDEX
                }
            )
    }

    companion object {
        private const val CONTENT_VIEW_INDEX = 0
        private const val SPLASH_VIEW_INDEX = 1
    }
}
