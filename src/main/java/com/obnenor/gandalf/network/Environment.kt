package com.obnenor.gandalf.network

import com.obnenor.gandalf.utils.Logger

/**
 * The realization of or the pattern: Types safe enum
 */

enum class Environment {

    STAGE, PROD;

    /**
     * The base url for API services. The system property gandalf.server.url, when set, replaces it
     * for every environment (e.g. http://127.0.0.1:8080/ for the local campaign server stand-in).
     */
    val url: String
        get() = System.getProperty("gandalf.server.url") ?: when (this) {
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
                Logger.error("Unknown environment value: $enumStr", e)
                Environment.PROD
            }
        }
    }
}
