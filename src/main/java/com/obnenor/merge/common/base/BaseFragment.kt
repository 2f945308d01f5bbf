/*
 * Base for screen fragments: inflates the subclass layout with a shared-element transition, pads
 * the root by MainActivity's top inset, swallows clicks on the root and forwards no-internet
 * retries to an overridable hook. BaseActivity calls onBackPressed on the current fragment and
 * then reads allowBackPressed to decide whether the activity goes back too.
 */
package com.obnenor.merge.common.base

import android.os.Bundle
import android.transition.AutoTransition
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.obnenor.merge.common.MainActivity
import com.obnenor.merge.connectivity.NoInternetDialog
import com.obnenor.merge.connectivity.RetryEvent
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment(), NoInternetDialog.CallbackProvider {

    protected val compositeDisposable = CompositeDisposable()

    open val allowBackPressed: Boolean = true

    @LayoutRes abstract fun getLayoutId(): Int

    fun applyTopInset(inset: Int) {
        // Does nothing when the view has not been created yet or is already destroyed.
        view?.also { onApplyTopInset(inset, it) }
    }

    /**
     * Only the top padding is replaced; start, end and bottom keep their current values.
     */
    open fun onApplyTopInset(inset: Int, view: View) = view.setPaddingRelative(view.paddingStart, inset, view.paddingEnd, view.paddingBottom)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TransitionSet().apply {
            addTransition(AutoTransition())
            interpolator = DecelerateInterpolator()
            // The same 280 ms decelerating set serves both the enter and the return transition.
            duration = 280
        }.also {
            sharedElementEnterTransition = it
            sharedElementReturnTransition = it
        }
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A no-op listener makes the root clickable, so touches stop here instead of reaching
        // views underneath.
        view.setOnClickListener(NoOpClickListener)
        // Only top-level fragments get the inset at creation; child fragments are skipped.
        if (parentFragment == null) {
            (activity as? MainActivity)?.let { onApplyTopInset(it.topInset, view) }
        }
    }

    open fun onBackPressed() {

    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    override fun noInternetDialogCallback(): NoInternetDialog.Callback {
        return object : NoInternetDialog.Callback {

            override fun onRetry(event: RetryEvent) {
                // The callback just delegates, so subclasses override handleRetryNoInternetDialog
                // instead of supplying their own callback.
                this@BaseFragment.handleRetryNoInternetDialog(event)
            }
        }
    }

    open fun handleRetryNoInternetDialog(event: RetryEvent) {

    }

}
