// Stand-in for AppLovin MAX's AppLovinSdkSettings: holds the verbose-logging flag.
package com.applovin.sdk

class AppLovinSdkSettings {
    private var verboseLogging = false

    /**
     * Only stored here: nothing reads the flag, so no verbose SDK logging follows as it does in
     * MAX.
     */
    fun setVerboseLogging(enabled: Boolean) {
        verboseLogging = enabled
    }
}
