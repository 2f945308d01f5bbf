/*
 * Keeps subscription history fresh by running a history query task and, after a failure while
 * active, retrying it through delayed Handler messages. Only one task is tracked at a time, and
 * starting another disposes the old one so its callback never fires. pause stops retries and drops
 * queued messages, and resume turns retries back on.
 */
package com.obnenor.billing.google.history

import android.os.Handler
import android.os.Message
import com.obnenor.billing.google.BillingConnector
import com.obnenor.billing.google.purchases.QueryPurchaseHistoryTask

internal class RetryScheduler(
    private val billingClientConnector: BillingConnector,
    private val historyStorage: HistoryStorage
) : Handler.Callback {

    /**
     * Handler(Callback) uses the looper of the thread that builds it, so this must be created on a
     * looper thread.
     */
    private val handler = Handler(this)
    private var active = false
    private var task: QueryPurchaseHistoryTask? = null

    private var retryCount = 0

    override fun handleMessage(msg: Message?): Boolean {
        if (active) startTask()
        return true
    }

    fun refreshIfStale() {
        val timeSinceLast = System.currentTimeMillis() - historyStorage.getLastSyncTime()
        if (timeSinceLast > 60_000) startTask()
    }

    fun pause() {
        active = false
        cancelPending()
    }

    fun resume() {
        active = true
        retryCount = 0
        if (task == null) {
            val timeSinceLast = System.currentTimeMillis() - historyStorage.getLastSyncTime()
            if (timeSinceLast > 60_000) startTask()
        }
    }

    private fun cancelPending() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun hasNeverSynced(): Boolean = historyStorage.getLastSyncTime() == 0L

    private fun startTask() {
        task?.dispose()

        task = QueryPurchaseHistoryTask(billingClientConnector, historyStorage)
        task!!.start { result ->
            task = null
            if (result == true) {
                retryCount = 0
            } else if (active) {
                retryCount += 1
                scheduleCheck()
            }
        }
    }

    // Retries sooner while no history was ever synced; a delay of -1 stops retrying.
    private fun scheduleCheck() {
        cancelPending()
        // Never synced: counts 1-2 wait 5 s, 3-4 wait 30 s, 5-7 wait 60 s, and 8 or more stop.
        val delay = if (hasNeverSynced()) {
            when {
                retryCount <= 2 -> 5_000
                retryCount > 7 -> -1
                retryCount > 4 -> 60_000
                else -> 30_000
            }
        } else {
            // Synced before: counts 1-2 wait 30 s, 3-5 wait 60 s, and 6 or more stop.
            when {
                retryCount > 5 -> -1
                retryCount > 2 -> 60_000
                else -> 30_000
            }
        }
        if (delay >= 0) {
            handler.sendEmptyMessageDelayed(0, delay.toLong())
        }
    }
}
