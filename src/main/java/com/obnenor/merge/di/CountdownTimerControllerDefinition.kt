/*
 * Creates a new CountdownTimerController per invocation, resolving both constructor arguments by
 * type from the Koin scope.
 */
package com.obnenor.merge.di

import com.obnenor.merge.tracking.CountdownTimerController
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val CountdownTimerControllerDefinition = { scope: Scope, params: DefinitionParameters ->
    CountdownTimerController(
        scope.get(),
        scope.get()
    )
}
