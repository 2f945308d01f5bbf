/*
 * Retrofit endpoint that posts a JSON-RPC payload to the base URL itself, with the token in the
 * Authorization header, and emits the context result once the envelope is unwrapped.
 */
package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.ContextResponse
import com.obnenor.gandalf.network.model.JSONRPCPayload
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface ContextApi {
    @POST(".")
    fun requestContext(
        @Header("Authorization") authorization: String,
        @Body payload: JSONRPCPayload
    ): Observable<ContextResponse>
}
