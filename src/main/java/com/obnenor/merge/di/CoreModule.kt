/*
 * Registers core Koin dependencies: the Realm and Gson definitions run anew on each request, while
 * the prefs classes are single shared instances.
 */
package com.obnenor.merge.di

import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.game.level.LevelPrefs
import com.obnenor.merge.game.wheel.prefs.WheelPrefs
import com.obnenor.merge.store.billing.BillingPrefs
import com.google.gson.Gson
import com.obnenor.merge.realm.RealmManager
import io.realm.Realm
import org.koin.dsl.module

val CoreModule = module {

    // Realm
    factory<Realm>() { RealmManager.getRealm() }

    // Gson
    factory { Gson() }

    // Prefs
    single() { GamePrefs(get()) }
    // Singles are created on first request, and each get() resolves one constructor argument by
    // its parameter type.
    single { BoosterPrefs(get(), get()) }
    single { LevelPrefs(get(), get()) }
    single { BillingPrefs(get()) }
    single { WheelPrefs(get(), get()) }
}
