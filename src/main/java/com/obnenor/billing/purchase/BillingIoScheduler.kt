/*
 * Shared RxJava scheduler on one thread, so queued work runs in order.
 */
package com.obnenor.billing.purchase

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

object BillingIoScheduler {
    val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
}
