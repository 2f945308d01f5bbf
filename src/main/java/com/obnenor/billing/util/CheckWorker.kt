/*
 * WorkManager job that re-checks subscriptions through BillingManager and reports success whatever
 * the outcome.
 */
package com.obnenor.billing.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obnenor.billing.client.BillingManager
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class CheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            val latch = CountDownLatch(1)
            // The check is started on the main thread while this worker thread blocks on the latch
            // until its callback counts down.
            runOnMainThread {
                BillingManager.subscriptions.checkSubscription {
                    latch.countDown()
                }
            }
            latch.await()
        } catch (e: Exception) { Timber.e(e)}
        return Result.success()
    }
}
