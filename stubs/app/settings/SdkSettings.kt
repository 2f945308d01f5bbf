// Stand-in for the HyprMX SDK's SdkSettings: the settings InitializationController updates.
package app.settings

interface SdkSettings {
    var jsVersion: Int
}
