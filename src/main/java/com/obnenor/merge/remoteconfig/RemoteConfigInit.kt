package com.obnenor.merge.remoteconfig

import android.app.Application
import org.koin.android.ext.android.get

/**
 * Resolves the remote config instance from the DI container and initializes it.
 */
fun Application.initRemoteConfig() {
    // Koin must already be started with a RemoteConfig definition, or this throws.
    get<RemoteConfig>().init()
}
