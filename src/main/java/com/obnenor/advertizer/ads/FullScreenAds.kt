/*
 * Shared request handling for interstitial and rewarded ads. requestShow cancels any running flow
 * with NEW_REQUEST and stores the new RequestCallback. flowDisposable marks the running flow:
 * hasRequest returns true, and cancel reports onCanceled, only while it is set and not disposed.
 * After init, clicks pushed into onClick reach the current request on the main thread. release
 * completes the click stream.
 */
package com.obnenor.advertizer.ads

import android.app.ActivityManager
import androidx.annotation.CallSuper
import com.obnenor.advertizer.Advertizer
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

abstract class FullScreenAds(
    private val requestShowObserver: Observer<Type>?,
    impressionListener: ImpressionListener
) : BaseAds(impressionListener) {

    /**
     * Current callback; disposeRequest sets it to null, after which clicks are dropped.
     */
    private var request: RequestCallback? = null
    /**
     * Subclasses emit into this; init forwards each item to request.onClick.
     */
    protected val onClick = PublishSubject.create<Long>()
    protected var flowDisposable: Disposable? = null

    enum class Type { INTERSTITIAL, REWARDED }

    /**
     * Every hook defaults to a no-op, so callers override only the ones they need.
     */
    open class RequestCallback(
        val timeOutSec: Long? = null,
        val isPreCache: Boolean = false
    ) {
        open fun onCanceled(cause: Advertizer.CancelCause) {}
        open fun onAddToQueue() {}
        open fun onReady(isPreloaded: Boolean, showAction: Runnable? = null) {}
        open fun onError(error: Advertizer.Error) {}
        open fun onStartShow() {}
        open fun onClosed(completed: Boolean) {}
        open fun onCompleteShown() {}
        open fun onClick() {}
    }

    /** A request that only loads the ad ahead of a show; its flow ends after cacheTimeToLiveSec. */
    abstract class PreCacheRequest(cacheTimeToLiveSec: Long, val autoShow: Boolean) :
        RequestCallback(timeOutSec = cacheTimeToLiveSec, isPreCache = true)

    /** Handed to onReady as its showAction: running it shows the loaded ad. */
    interface ShowHandler : Runnable {
        fun showAd(): Boolean
        fun goBackground()
        override fun run() {
            showAd()
        }
    }

    abstract val adType: Type

    abstract fun isOnScreen(): Boolean

    fun cancel(cancelCause: Advertizer.CancelCause? = null) {

        // onCanceled fires only when a live flow is actually disposed, with MANUAL as the default
        // cause; if no flow is running, the request is simply cleared.
        if (flowDisposable != null && !flowDisposable!!.isDisposed) {
            flowDisposable?.dispose()
            request?.onCanceled(cancelCause ?: Advertizer.CancelCause.MANUAL)
        }
        disposeRequest()
    }

    @CallSuper
    open fun disposeRequest() {
        request = null
    }

    fun hasRequest() = flowDisposable != null && !flowDisposable!!.isDisposed

    @CallSuper
    override fun init() {
        // The subscription is placed in the base composite, so release disposes it.
        addDisposable(
            onClick.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long?> {
                    override fun accept(t: Long?) {
                        request?.onClick()
                    }
                }
                )
        )
    }

    protected fun isAppForeground(): Boolean {
        // getMyMemoryState fills this info for the current process; both FOREGROUND and VISIBLE
        // importance count, so an app that is visible but not focused also passes.
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        val importance = myProcess.importance

        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    protected fun notifyFullScreenShowRequest() {
        // Emits this ad's type to the optional observer.
        requestShowObserver?.onNext(adType)
    }

    @CallSuper
    override fun release() {
        super.release()

        // After onComplete, further onNext calls on the subject are ignored.
        onClick.onComplete()
    }

    @CallSuper
    open fun requestShow(request: RequestCallback) {
        // Cancelling first means the old request receives onCanceled(NEW_REQUEST) while the new
        // one does not; cancel also clears request before the next line stores the new one.
        cancel(Advertizer.CancelCause.NEW_REQUEST)
        this.request = request
    }
}
