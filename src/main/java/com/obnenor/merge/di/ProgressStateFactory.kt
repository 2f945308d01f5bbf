package com.obnenor.merge.di

import com.obnenor.merge.tracking.ActivityTracker

object ProgressStateFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> ActivityTracker {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): ActivityTracker {
        // ActivityTracker has no dependencies; MusicPlayer receives one through scope.
        return ActivityTracker()
    }
}
