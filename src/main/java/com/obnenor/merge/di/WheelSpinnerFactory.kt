package com.obnenor.merge.di

import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.game.wheel.prefs.WheelPrefs
import com.obnenor.merge.premium.subscription.SubscriptionController

object WheelSpinnerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> WheelManager {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): WheelManager {

        // WheelManager needs WheelPrefs, RemoteConfig and SubscriptionController, and must be
        // constructible before InAppManager, which takes it as an argument.
        return WheelManager(
            scope.f<WheelPrefs>(WheelPrefs::class, null, null),
            scope.f<RemoteConfig>(RemoteConfig::class, null, null),
            scope.f<SubscriptionController>(SubscriptionController::class, null, null),
        )
    }

}
