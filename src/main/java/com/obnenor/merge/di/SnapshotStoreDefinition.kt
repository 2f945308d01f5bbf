/*
 * Builds a SnapshotStore, resolving its one dependency by type from the Koin scope.
 */
package com.obnenor.merge.di

import com.obnenor.merge.realm.SnapshotStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val SnapshotStoreDefinition = { scope: Scope, params: DefinitionParameters -> SnapshotStore(scope.get()) }
