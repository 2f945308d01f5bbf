/*
 * Wraps the Retrofit services that fetch and reissue auth tokens, load the campaigns context and
 * post store requests, all built against the environment's base url. Token and context calls send
 * a JWT authorization header and resubscribe up to three times on error. The context call unwraps
 * the response to its context.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.campaign.GandalfConfig
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.network.api.ContextApi
import com.obnenor.gandalf.network.api.StoreApi
import com.obnenor.gandalf.network.api.TokenApi
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import com.obnenor.gandalf.network.model.TokenResponse
import io.reactivex.Observable

internal class ApiClient(
    private val environment: Environment
) {

    /**
     * The Retrofit instance and its three services are created on first use and then shared by
     * every later call.
     */
    private val retrofit by lazy { ApiServiceFactory(environment.url).createRetrofit() }

    private val tokenApi by lazy { retrofit.create(TokenApi::class.java) }
    private val contextApi by lazy { retrofit.create(ContextApi::class.java) }
    private val storeApi by lazy { retrofit.create(StoreApi::class.java) }

    private fun authorizationHeader(authToken: String): String = "JWT $authToken"

    fun reissueToken(authToken: String): Observable<TokenResponse> =
        tokenApi
            .requestTokenWithAuth(
                authorization = authorizationHeader(authToken),
                payload = PayloadFactory.reissueTokenPayload()
            )
            .retry(3)

    /**
     * The given campaign types are sent as the disabled ones in the getContext payload.
     */
    fun fetchContext(authToken: String, campaignTypes: Set<String>): Observable<CampaignsContext> =
        contextApi
            .requestContext(
                authorization = authorizationHeader(authToken),
                payload = PayloadFactory.contextPayload(disabledCampaignTypes = campaignTypes)
            )
            .retry(3)
            .map { response -> response.context }

    fun requestToken(config: GandalfConfig): Observable<TokenResponse> =
        tokenApi
            .requestToken(PayloadFactory.tokenPayload(config))
            .retry(3)

    /**
     * The token is sent as given rather than through authorizationHeader, and failures are not
     * retried.
     */
    fun storeData(authToken: String, payload: JSONRPCPayload): Observable<StoreResponse> {
        return storeApi.postStoreRequest(
            authorization = authToken,
            body = payload
        )
    }
}
