package com.obnenor.gandalf.network

import com.obnenor.gandalf.utils.Logger2

/**
 * The realization of or the pattern: Types safe enum
 */

internal enum class Environment {

    STAGE, PROD;

    /**
     * The base url for API services
     */
    val url: String
        get() = when (this) {
            Environment.STAGE -> "https://sandbox.service.example"
            Environment.PROD  -> "https://live.service.example"
        }

    companion object {
        /**
         * Names must match exactly, because valueOf is case-sensitive. Unknown values are logged
         * and fall back to PROD.
         */
        fun parse(enumStr: String): Environment {
            return try {
                Environment.valueOf(enumStr)
            } catch (e: Exception) {
                Logger2.logError("Unknown environment value: $enumStr", e)
                Environment.PROD
            }
        }
    }
}
