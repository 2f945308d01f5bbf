/*
 * Registers Koin definitions that give the app its long-lived services, its per-activity game
 * objects and its navigation. Definitions declared with single are created once for the whole
 * container, while those inside the activity scope are created once per open activity scope and
 * dropped when that scope closes. Each navigation definition derives from one shared Cicerone
 * instance, so the router and navigator holder work on the same command stream. Each declare call
 * must run on a Module before anything here is resolved.
 */
package com.obnenor.merge.di

import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.LifecycleNavigationHolder
import com.obnenor.merge.realm.SnapshotStore
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.ScoreCounter
import com.obnenor.merge.game.cards.CardStack
import com.obnenor.merge.game.decks.StartCondition
import com.obnenor.merge.game.level.LevelPopupCoordinator
import com.obnenor.merge.game.trick.DirtyTrick
import com.obnenor.merge.tracking.CountdownTimerController
import com.github.terrakok.cicerone.Cicerone
import com.github.terrakok.cicerone.NavigatorHolder
import org.koin.core.module.Module

object AppModules {

    object AppSingletonsModule {
        fun declare(module: Module) {
            with(module) {
                single<ScoreCounter>(definition = ScoreCounterDefinition)
                single<SnapshotStore>(definition = SnapshotStoreDefinition)
                single<LevelPopupCoordinator>(definition = LevelPopupCoordinatorDefinition)
                single<DirtyTrick>(definition = DirtyTrickDefinition)
                single<CardStack>(definition = CardStackDefinition)

                // Definitions that live as long as the activity scope
                scope(activityQualifier()) {
                    scoped<StartCondition>(definition = StartConditionDefinition)
                    // It follows the scope's StartCondition, so it lives in the same scope.
                    scoped<CountdownTimerController>(definition = CountdownTimerControllerDefinition)
                    // Each of the twelve get() calls resolves a constructor argument by type, from
                    // this scope or the singletons, so creation fails if any type has no
                    // definition.
                    scoped<GameController> {
                        GameController(
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get(),
                            get()
                        )
                    }
                }
            }
        }
    }

    object NavigationModule {
        fun declare(module: Module) {
            with(module) {
                single<Cicerone<AppRouter>> { Cicerone.create(AppRouter()) }
                // Taking the router and holder from the same Cicerone singleton means commands
                // sent through the router reach whichever navigator is set on the holder.
                single<AppRouter> { get<Cicerone<AppRouter>>().router }
                single<NavigatorHolder> { get<Cicerone<AppRouter>>().getNavigatorHolder() }
                single<LifecycleNavigationHolder> { LifecycleNavigationHolder(get()) }
            }
        }
    }
}
