/*
 * Common activity base that sets fullscreen on the window before creation, binds the DI scope,
 * sends back presses through the fragment in the content container and clears subscriptions on
 * destroy.
 */
package com.obnenor.merge.common.base

import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.merge.animation.configFullscreenMode
import com.obnenor.merge.di.bindDiScopeToActivity
import com.obnenor.merge.game.R
import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {

    protected val onDestroyDisposable = CompositeDisposable()

    private val currFragment get() = supportFragmentManager.findFragmentById(R.id.content)

    override fun onBackPressed() {
        val fragment = currFragment
        (fragment as? BaseFragment)?.let { it.onBackPressed() }
        // The fragment always hears the press first; the activity handles it as well only when
        // that fragment is not a BaseFragment or allows it.
        if (fragment !is BaseFragment || fragment.allowBackPressed) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window?.configFullscreenMode()
        super.onCreate(savedInstanceState)
        bindDiScopeToActivity()
    }

    @CallSuper
    override fun onDestroy() {
        onDestroyDisposable.clear()
        super.onDestroy()
    }
}
