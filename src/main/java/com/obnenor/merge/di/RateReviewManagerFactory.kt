package com.obnenor.merge.di

import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.review.RateReviewManager

object RateReviewManagerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> RateReviewManager {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): RateReviewManager {
        // RateReviewManager gets only GamePrefs; each call constructs a new instance.
        return RateReviewManager(scope.f<GamePrefs>(GamePrefs::class, null, null))
    }
}
