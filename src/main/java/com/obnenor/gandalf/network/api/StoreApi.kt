/*
 * Declares a Retrofit call that POSTs a JSON-RPC payload to the base URL with an Authorization
 * header and emits the parsed StoreResponse as an Observable.
 */
package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface StoreApi {
    @POST(".")
    fun postStoreRequest(
        @Header("Authorization") authorization: String,
        @Body body : JSONRPCPayload
    ): Observable<StoreResponse>
}
