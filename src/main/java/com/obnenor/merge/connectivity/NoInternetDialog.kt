/*
 * A dialog that lets the user either close it or retry a stored RetryEvent. create puts the event
 * into the fragment arguments. retryEvent reads it back lazily, and the retry button hands it to a
 * callback taken from the parent fragment or, failing that, from the activity.
 */
package com.obnenor.merge.connectivity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obnenor.merge.animation.withArguments
import com.obnenor.merge.common.base.BaseDialogFragment
import com.obnenor.merge.game.R

class NoInternetDialog : BaseDialogFragment() {

    override fun getLayoutId(): Int = R.layout.dialog_no_internet

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            closeDialog()
        }

        requireView().findViewById<TextView>(R.id.retryButton).setOnClickListener {
            // If no event was stored, or no provider supplies a callback, the click does nothing.
            callback?.onRetry(retryEvent ?: return@setOnClickListener)
        }
    }

    /**
     * Looked up again on every access, so the callback follows whatever parent fragment or
     * activity is attached at that moment.
     */
    override val callback: Callback?
        get() = ((parentFragment as? CallbackProvider)
            ?: (activity as? CallbackProvider))?.noInternetDialogCallback()

    interface Callback : BaseDialogFragment.DialogCallback {
        fun onRetry(event: RetryEvent)
    }

    interface CallbackProvider {
        fun noInternetDialogCallback(): Callback
    }

    companion object {
        const val TAG = "NoInternetDialog"
        private const val EVENT_ARG = "campaign_event"

        fun create(event: RetryEvent): NoInternetDialog {
            return NoInternetDialog().withArguments {
                putParcelable(EVENT_ARG, event)
            }
        }
    }

    /**
     * Read on first access. requireArguments throws if the dialog has no arguments bundle, which
     * can happen when it is built without create.
     */
    private val retryEvent: RetryEvent? by lazy {
        requireArguments().getParcelable<RetryEvent>(EVENT_ARG)
    }
}
