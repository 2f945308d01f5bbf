package com.obnenor.advertizer.ads

import androidx.annotation.CallSuper
import com.obnenor.advertizer.common.AppAdInfo
import h.a.e0.a_2
import h.a.e0.b

/**
 * Subscriptions passed to addDisposable are disposed together in release, so subclasses must call
 * super.release().
 */
abstract class BaseAds(
    private val impressionListener: ImpressionListener
) {
    private val compositeDisposable = a_2()

    protected fun addDisposable(disposable: b?) {
        disposable?.run { compositeDisposable.b(this) }

    }

    protected fun onImpression(adInfo: AppAdInfo) {
        impressionListener.onImpression(adInfo)
    }

    abstract fun init()
    abstract fun resetSession()

    @CallSuper
    open fun release() {
        compositeDisposable.dispose()
    }
}
