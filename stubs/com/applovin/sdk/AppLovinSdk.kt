// Stand-in for AppLovin MAX's AppLovinSdk (9.x): no network and no ad networks; initialization
// completes on the main thread, and the mediation debugger is a toast that says so.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class AppLovinSdk private constructor(private val context: Context) {

    var mediationProvider: String? = null
    var userIdentifier: String? = null
    val settings = AppLovinSdkSettings()

    fun showMediationDebugger() {
        Toast.makeText(context, "MAX Mediation Debugger: no ad networks (stand-in)", Toast.LENGTH_LONG).show()
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        private var instance: AppLovinSdk? = null

        /** One instance per application. */
        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AppLovinSdk(context.applicationContext).also { instance = it }

        /** Calls back on the main thread, as the SDK does once its configuration is fetched. */
        @JvmStatic
        fun initializeSdk(context: Context, listener: SdkInitializationListener) {
            Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
        }
    }
}
