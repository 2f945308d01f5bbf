/*
 * Base for billing tasks that share a BillingEngine and report a result to a callback; execute
 * here only logs the class name.
 */
package com.obnenor.billing.purchase

import androidx.annotation.MainThread
import com.obnenor.billing.client.BillingEngine
import timber.log.Timber

open class BillingTask<Result>(protected val billingEngine: BillingEngine) {

    @MainThread
    open fun execute(function: ((Result) -> Unit)?) {
        Timber.d("Starting billing task: ${javaClass.simpleName}")
    }

}
