/*
 * Wraps the Play in-app review API in RxJava. requestReviewFlow turns the ReviewInfo request into
 * a Single, and the public startReviewFlow chains it into launching the flow on the current
 * activity as a Completable. init must run first, because it creates the review manager that both
 * steps use. A stored preference, set by trackRateViewClicked, decides whether the custom rate
 * dialog should still be shown.
 */
package com.obnenor.merge.review

import androidx.appcompat.app.AppCompatActivity
import com.obnenor.merge.ads.ActivityScoped
import com.obnenor.merge.prefs.GamePrefs
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.f2prateek.rx.preferences2.Preference
import io.reactivex.Completable
import io.reactivex.Single
import timber.log.Timber

class RateReviewManager(
        private val prefs: GamePrefs
) : ActivityScoped() {

    /**
     * This is lateinit, so any flow started before init throws because it is still unset.
     */
    private lateinit var googleReviewManager: ReviewManager

    private val isRateReviewClickPref: Preference<Boolean>
        get() = prefs.rateReviewClicked

    /**
     * Single.create is lazy, so each subscription sends a fresh request.
     */
    private fun requestReviewFlow(): Single<ReviewInfo> = Single.create { emitter ->
        googleReviewManager.requestReviewFlow()
            .addOnSuccessListener { reviewInfo ->
                Timber.d("Received review flow")
                emitter.onSuccess(reviewInfo)
            }
            .addOnFailureListener { exception ->
                Timber.e(exception, "Failed to received review flow")
                emitter.onError(exception)
            }
    }

    /**
     * Stays true until trackRateViewClicked stores true in the preference.
     */
    val shouldShowReviewDialog
        get() = !isRateReviewClickPref.get()

    override fun init(activity: AppCompatActivity) {
        super.init(activity)
        googleReviewManager = ReviewManagerFactory.create(activity)
    }

    fun startReviewFlow(): Completable =
        requestReviewFlow().flatMapCompletable { reviewInfo ->
            startReviewFlow(reviewInfo)
        }

    fun trackRateViewClicked() {
        isRateReviewClickPref.set(true)
    }

    /**
     * When no activity is available, this fails with an error instead of never completing.
     */
    private fun startReviewFlow(reviewInfo: ReviewInfo): Completable =
            Completable.create { emitter ->
                activity?.let { currentActivity ->
                    googleReviewManager.launchReviewFlow(currentActivity, reviewInfo)
                        .addOnSuccessListener {
                            Timber.d("Review flow launched")
                            emitter.onComplete()
                        }.addOnFailureListener { err ->
                            Timber.e(err, "Failed to launch review flow")
                            emitter.onError(err)
                        }
                } ?: emitter.onError(Throwable("Activity was destroyed"))
            }
}
