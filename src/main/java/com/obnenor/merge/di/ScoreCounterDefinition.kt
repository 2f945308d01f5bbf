/*
 * Creates a fresh ScoreCounter, which needs nothing from the scope.
 */
package com.obnenor.merge.di

import com.obnenor.merge.game.ScoreCounter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ScoreCounterDefinition = { scope: Scope, params: DefinitionParameters -> ScoreCounter() }
