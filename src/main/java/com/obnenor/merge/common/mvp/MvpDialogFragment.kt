/*
 * Base dialog fragment that attaches itself to its presenter in onCreate and then forwards each
 * lifecycle callback to it, always after the super call.
 */
package com.obnenor.merge.common.mvp

import android.os.Bundle
import android.view.View
import com.obnenor.merge.common.base.BaseDialogFragment

abstract class MvpDialogFragment <V : MvpView, P : MvpPresenter<V>> : BaseDialogFragment(),
    MvpView {

    protected abstract val presenter : P

    val args: Bundle? get() = this.arguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The subclass must itself implement V; the cast is unchecked, so a mismatch shows up only
        // when the presenter uses the view.
        @Suppress("UNCHECKED_CAST")
        presenter.attachView(this as V)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This lets the presenter clear its destroyDisposables once the view is gone.
        presenter.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onViewCreated()
    }

}
