/*
 * Builds the VibrationController from the scope's Context and GamePrefs, the same GamePrefs type
 * that RateReviewManagerFactory resolves.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.content.Context
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.vibration.VibrationController

object VibrationControllerFactory : (Scope, DefinitionParameters) -> VibrationController {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): VibrationController {
        // Context comes before GamePrefs. Neither lookup uses a qualifier, so the scope needs an
        // unqualified definition of each.
        return VibrationController(
            scope.get<Context>(Context::class, null, null),
            scope.get<GamePrefs>(GamePrefs::class, null, null)
        )
    }
}
