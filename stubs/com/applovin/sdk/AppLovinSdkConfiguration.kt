// Stand-in for AppLovin MAX's AppLovinSdkConfiguration, handed to SdkInitializationListener (no members read).
package com.applovin.sdk

class AppLovinSdkConfiguration
