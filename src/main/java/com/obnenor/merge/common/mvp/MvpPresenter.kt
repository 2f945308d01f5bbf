package com.obnenor.merge.common.mvp

import androidx.annotation.CallSuper
import io.reactivex.disposables.CompositeDisposable

abstract class MvpPresenter <V : MvpView> {

    /**
     * Reading this before attachView throws UninitializedPropertyAccessException.
     */
    protected lateinit var view: V
        private set

    // Cleared in onPause
    protected val pauseDisposables = CompositeDisposable()
    // Cleared in onDestroyView
    protected val destroyDisposables = CompositeDisposable()

    open fun attachView(view: V) {
        this.view = view
    }

    /**
     * Overrides must call super, or destroyDisposables.clear() is skipped.
     */
    @CallSuper
    open fun onDestroyView() {
        destroyDisposables.clear()
    }

    /**
     * Overrides must call super, or pauseDisposables.clear() is skipped.
     */
    @CallSuper
    open fun onPause() {
        pauseDisposables.clear()
    }

    open fun onResume() {}
    open fun onStart() {}
    open fun onStop() {}
    open fun onViewCreated() {}
}
