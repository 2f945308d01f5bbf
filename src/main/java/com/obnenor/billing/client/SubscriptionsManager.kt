/*
 * Holds the app's current subscription status and keeps it in step with the billing engine.
 * start() loads the saved status and subscribes to engine updates. checkSubscription runs
 * SubscriptionStatusTask and stores its result, and purchase() launches a flow whose result is
 * published and applied. Every change passes through updateSubscriptionStatus, which saves the
 * status to BillingPreferences and emits it to observers. After each check, a WorkManager job is
 * scheduled or cancelled so that the check repeats daily.
 */
package com.obnenor.billing.client

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import androidx.annotation.MainThread
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.obnenor.billing.analytics.AnalyticsManager
import com.obnenor.billing.model.BillingPreferences
import com.obnenor.billing.model.ProductType2
import com.obnenor.billing.model.PurchaseResult
import com.obnenor.billing.model.SubscriptionStatus
import com.obnenor.billing.purchase.SubscriptionStatusTask
import com.obnenor.billing.util.CheckWorker
import com.obnenor.billing.util.runOnMainThread
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The engine supplies updates and purchase flows and is handed to each SubscriptionStatusTask. The
 * preferences hold the saved status that start() restores.
 */
@SuppressLint("CheckResult,StaticFieldLeak")
class SubscriptionsManager(
        private val app: Application,
        config: BillingConfig,
        private val mainPrefs: BillingPreferences,
        private val analyticsManager: AnalyticsManager,
        private val billingEngine: BillingEngine) {

    /**
     * start() must run before getSubscriptionStatus or checkSubscription, or reading this throws.
     */
    private lateinit var subscriptionStatus: SubscriptionStatus
    /**
     * A BehaviorSubject replays the latest status to new observers, while purchase results reach
     * only current subscribers.
     */
    private val subscriptionStatusSubject: Subject<SubscriptionStatus> = BehaviorSubject.create()
    private val purchaseSubject: Subject<PurchaseResult> = PublishSubject.create()

    /**
     * This is the only place subscriptionStatus is assigned, so the field, the stored copy and
     * subscribers are updated together.
     */
    private fun updateSubscriptionStatus(newStatus: SubscriptionStatus, save: Boolean) {
        // Analytics refresh only on an inactive-to-active change, never on the first status
        // loaded.
        if (::subscriptionStatus.isInitialized && !subscriptionStatus.isActive && newStatus.isActive) {
            analyticsManager.refresh()
        }
        if (save) {
            mainPrefs.subscriptionStatus.set(newStatus)
        }
        // The assignment must come after the check above, which reads the previous status.
        // Assigning first would make the inactive-to-active test always false.
        subscriptionStatus = newStatus
        subscriptionStatusSubject.onNext(newStatus)
    }

    /**
     * Called after every check with its result, so the latest check decides whether the daily job
     * exists.
     */
    private fun enqueueSubscriptionCheck(result: SubscriptionStatusTask.SubscriptionTaskResult?) {
        // If WorkManager is not initialized, getInstance throws and no check is scheduled.
        val workManager = try {
            WorkManager.getInstance(app)
        } catch (e: Exception) {
            Timber.i("WorkManager is not configured properly!")
            return
        }

        if (result != null && result.isActive) {
            val status = result.status
            // Periodic checks stop once a result is active but has no active status, or is already
            // post-processed. Any other result, including null, schedules them.
            if (status == null || !status.isActive || result.isPostProcessed) {
                // Cancelling by tag also removes the unique job enqueued below, because its
                // request carries the same tag.
                workManager.cancelAllWorkByTag("subs_check")
                return
            }
        }

        // Runs every 86,400,000 ms (24 h) within a 14,400,000 ms (4 h) flex window at the end of
        // each period, only with a network.
        val request = PeriodicWorkRequest.Builder(
                CheckWorker::class.java,
                24 * 60 * 60 * 1000,
                TimeUnit.MILLISECONDS,
                4 * 60 * 60 * 1000,
                TimeUnit.MILLISECONDS
        ).setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag("subs_check")
                .build()

        // KEEP leaves an existing schedule untouched, so repeated checks don't reset the period.
        workManager.enqueueUniquePeriodicWork(
                "subs_check_name",
                ExistingPeriodicWorkPolicy.KEEP,
                request)
    }

    /**
     * Posts an unforced check to the main thread, where checkSubscription must run. Engine updates
     * arrive through this method.
     */
    fun refreshSubscription() {
        runOnMainThread {
            checkSubscription()
        }
    }

    /**
     * force is passed on to the task. The callback runs after the status is stored and the job is
     * rescheduled, so it sees the new getSubscriptionStatus.
     */
    @MainThread
    fun checkSubscription(force: Boolean = false, callback: ((SubscriptionStatusTask.SubscriptionTaskResult?) -> Unit)? = null) {
        val task = SubscriptionStatusTask(billingEngine, mainPrefs, analyticsManager, force)
        task.execute { result ->
            if (result != null && result.isActive && result.status != null) {
                // An active result whose status is inactive still replaces the current status, so
                // expiry is recorded. The job is then cancelled in enqueueSubscriptionCheck.
                updateSubscriptionStatus(result.status, true)
            } else {
                // On a failed or inactive result, the current status is saved again unchanged.
                updateSubscriptionStatus(getSubscriptionStatus(), true)
            }
            enqueueSubscriptionCheck(result)
            callback?.invoke(result)
        }
    }

    /**
     * Results emitted before a caller subscribes are not replayed. They arrive on the main thread,
     * because purchase() observes there before emitting.
     */
    fun getPurchaseUpdates(): Observable<PurchaseResult> {
        return purchaseSubject
    }

    fun getSubscriptionStatus(): SubscriptionStatus {
        return subscriptionStatus
    }

    fun start() {
        // Every engine update triggers a fresh check. The cached status is shown first and not
        // written back.
        billingEngine.updates.subscribeBy(
                onNext = { refreshSubscription() }
        )
        val cached = mainPrefs.subscriptionStatus.get()
        updateSubscriptionStatus(cached, false)
    }

    /**
     * A new observer gets the latest status at once and then each change, delivered on the main
     * thread.
     */
    fun observeSubscriptionStatus(): Observable<SubscriptionStatus> {
        return subscriptionStatusSubject.observeOn(AndroidSchedulers.mainThread())
    }

    fun release() {

    }

    /**
     * Runs the check on the caller's thread, unlike refreshSubscription, so the caller must be on
     * the main thread.
     */
    fun checkSubscriptionNow() {
        checkSubscription()
    }

    fun purchase(activity: Activity, productId: String) {
        runOnMainThread {
            billingEngine.launchPurchaseFlow(activity, productId, ProductType2.Subscription)
            // Only the first flow result is examined. If it is for another product, nothing is
            // emitted.
            val flow = billingEngine.observePurchaseFlow()
                    .take(1)
                    .filter { it.productId == productId }
                    .observeOn(AndroidSchedulers.mainThread())

            // Every result, failed ones included, is published before the status is touched.
            flow.subscribeBy { result ->
                purchaseSubject.onNext(result)
                if (result.isSuccess) {
                    val purchase = result.purchase
                    // A purchase flagged as trial gives ActiveTrial. A null purchase or a
                    // non-trial one gives ActivePaid.
                    val state = if (purchase?.isTrial == true) {
                        SubscriptionStatus.SubscriptionState2.ActiveTrial
                    } else {
                        SubscriptionStatus.SubscriptionState2.ActivePaid
                    }
                    // The status is set from the purchase at once, then a forced check confirms
                    // it.
                    updateSubscriptionStatus(SubscriptionStatus(state, result.purchase), true)
                    checkSubscription(true)
                }
            }
        }
    }
}
