// Stand-in for the HyprMX SDK's ClientErrorControllerIf: reports client errors.
package com.hyprmx.android.sdk.analytics

import app.errors.ClientErrorType

interface ClientErrorControllerIf {
    fun sendClientError(type: ClientErrorType, message: String, severity: Int)
}
