// Stand-in for the HyprMX SDK's ParameterCollectorIf: the device and app parameters, as a JSON object.
package com.hyprmx.android.sdk.model

interface ParameterCollectorIf {
    fun getParameters(): String
}
