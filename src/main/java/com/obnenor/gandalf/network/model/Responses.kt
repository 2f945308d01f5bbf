/*
 * Response models that Gson reads from the unwrapped result or error of each call.
 */
package com.obnenor.gandalf.network.model

import com.obnenor.gandalf.model.CampaignsContext

// The "result" of a JSON-RPC reply (ResponseInterceptor unwraps it), per method.

class TokenResponse(val token: String?)

class ContextResponse(val context: CampaignsContext)

class StoreResponse(val success: Boolean)

/**
 * The "error" of a JSON-RPC reply, the body of the HttpException that ResponseInterceptor makes of it.
 */
class ErrorResponse(val code: Int, val message: String?) {
    companion object {
        /**
         * Compared with ErrorResponse.code from the JSON-RPC error object, not with the HTTP
         * status, which ResponseInterceptor sets to 400.
         */
        const val INVALID_TOKEN = 401
    }
}

/**
 * The token was unknown or stale: reissue it and try again.
 */
val ErrorResponse.invalidTokenError: Boolean
    get() = code == ErrorResponse.INVALID_TOKEN
