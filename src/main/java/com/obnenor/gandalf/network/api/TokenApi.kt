/*
 * Declares two Retrofit POSTs of a JSON-RPC payload to the base URL, each emitting a TokenResponse
 * Observable; they differ only in whether an Authorization header is sent.
 */
package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.TokenResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface TokenApi {

    @POST(".")
    fun requestTokenWithAuth(@Header("Authorization") authorization: String,
                       @Body payload : JSONRPCPayload)
                            : Observable<TokenResponse>

    @POST(".")
    fun requestToken(@Body payload : JSONRPCPayload)
            : Observable<TokenResponse>
}
