package com.obnenor.merge.common.mvp

import androidx.annotation.CallSuper
import h.a.e0.a_2

abstract class MvpPresenter <V : MvpView> {

    /**
     * Reading this before attachView throws UninitializedPropertyAccessException.
     */
    protected lateinit var view: V
        private set

    // Cleared in onPause
    protected val pauseDisposables = a_2()
    // Cleared in onDestroyView
    protected val destroyDisposables = a_2()

    open fun attachView(view: V) {
        this.view = view
    }

    /**
     * Overrides must call super, or destroyDisposables.d() is skipped.
     */
    @CallSuper
    open fun onDestroyView() {
        destroyDisposables.d()
    }

    /**
     * Overrides must call super, or pauseDisposables.d() is skipped.
     */
    @CallSuper
    open fun onPause() {
        pauseDisposables.d()
    }

    open fun onResume() {}
    open fun onStart() {}
    open fun onStop() {}
    open fun onViewCreated() {}
}
