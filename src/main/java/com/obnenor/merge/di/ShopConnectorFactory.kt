package com.obnenor.merge.di

import android.content.Context
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.vibration.VibrationController

object ShopConnectorFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> VibrationController {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): VibrationController {
        // VibrationController takes the same Context and GamePrefs pair as SoundPlayer, in the
        // same order.
        return VibrationController(
            scope.f<Context>(Context::class, null, null),
            scope.f<GamePrefs>(GamePrefs::class, null, null)
        )
    }
}
