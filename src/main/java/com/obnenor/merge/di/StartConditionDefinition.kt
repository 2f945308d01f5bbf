/*
 * Builds a StartCondition whose one dependency is resolved by type from the Koin scope.
 */
package com.obnenor.merge.di

import com.obnenor.merge.game.decks.StartCondition
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val StartConditionDefinition = { scope: Scope, params: DefinitionParameters -> StartCondition(scope.get()) }
