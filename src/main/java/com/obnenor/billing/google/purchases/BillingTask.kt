/*
 * Base for one-shot billing operations. start stores the callback and registers with the
 * connector, onConnected runs execute, and subclasses report through complete before finishTask
 * unregisters. dispose silences the callback and makes a later connection unregister without
 * executing.
 */
package com.obnenor.billing.google.purchases

import androidx.annotation.MainThread
import com.android.billingclient.api.BillingClient
import com.obnenor.billing.google.BillingConnector
import timber.log.Timber

abstract class BillingTask<Result>(
    private val billingClientConnector: BillingConnector
) : BillingConnector.ConnectionCallback {

    abstract fun execute(client: BillingClient)

    private var callback: ((Result?) -> Unit)? = null

    private var disposed = false

    fun isDisposed() = disposed

    /**
     * Connection errors and disconnects pass null to the callback unless the task is disposed.
     */
    override fun onError(errorCode: Int) {
        if (disposed) return
        complete(null)
    }

    override fun onDisconnected() {
        if (disposed) return
        complete(null)
    }

    @MainThread
    open fun start(callback: ((Result?) -> Unit)? = null) {
        this.callback = callback
        Timber.i("Starting billing task: ${javaClass.simpleName}")
        billingClientConnector.addConnectionListener(this)
    }

    override fun onConnected(billingClient: BillingClient) {
        if (disposed) {
            finishTask()
            return
        }
        execute(billingClient)
    }

    @MainThread
    protected open fun complete(result: Result?) {
        if (disposed) return
        // The callback is cleared after its first call, so any later complete does nothing.
        callback?.invoke(result)
        callback = null
    }

    @MainThread
    protected fun completeAndFinish(result: Result?) {
        complete(result)
        finishTask()
    }

    @MainThread
    protected fun finishTask() {
        billingClientConnector.removeConnectionListener(this)
    }

    @MainThread
    fun dispose() {
        disposed = true
        // The connector listener stays registered until a later onConnected or finishTask call
        // removes it.
        callback = null
    }
}
