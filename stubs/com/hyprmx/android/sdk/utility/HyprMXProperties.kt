// Stand-in for the HyprMX SDK's HyprMXProperties: the SDK server's base URL (this machine here).
package com.hyprmx.android.sdk.utility

object HyprMXProperties {
    var baseUrl: String = "http://localhost:8080"
}
