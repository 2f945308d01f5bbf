/*
 * Loads the campaigns context from the server and hands it to callback. load marks the loader
 * LOADING and requests a token, and fetchContext queries the client on an IO thread and delivers
 * on the main thread. An HTTP error whose body reports an invalid token makes the token manager
 * drop it, and a new token and fetch follow. Every other outcome returns state to IDLE.
 */
package com.obnenor.gandalf.campaign

import android.annotation.SuppressLint
import com.obnenor.gandalf.network.ApiClient
import com.obnenor.gandalf.network.TokenManager
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.isNoSessionCounted
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJson
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

internal class ContextLoader(
    var client: ApiClient,
    private val authManager: TokenManager,
    private val sessionCounter: SessionCounter,
    private val user: User
) {
    var callback: ((CampaignsContext) -> Unit)? = null
    /**
     * Each finishing path must reset this to IDLE; a path that misses it would make every later
     * load() return early.
     */
    @Volatile
    private var state = LoadState.IDLE
    init {
        // The used default campaign types are cleared only when isNoSessionCounted holds for the
        // current session count; the first fetch then sends the cleared list.
        if (sessionCounter.sessionCount.isNoSessionCounted())
            user.resetUsedDefaultCampaignTypes()
    }

    private fun handleResponseError(token: String, errorBody: ResponseBody?) {
        // The error body string is read once; a parse failure or a missing invalidTokenError flag
        // ends the load as IDLE.
        if (errorBody?.let {
            val error = Gson().parseJson(it.string(), ErrorResponse::class.java)
            error?.invalidTokenError ?: false
        } == true) {
            authManager.onTokenRejected(token)
            fetchAuthToken()
        } else {
            state = LoadState.IDLE
        }
    }

    private fun fetchAuthToken() {
        authManager.requestToken {
            if (it.isSuccess) {
                fetchContext(it.getOrThrow())
            } else {
                Logger.error("Failed to fetch authorization token.", it.exceptionOrNull())
                state = LoadState.IDLE
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun fetchContext(accessToken: String) {
        // Sends the current list of used default campaign types with the request.
        client.fetchContext(accessToken, user.getUsedDefaultCampaignTypes())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The callback runs before state returns to IDLE, so a load() made inside it is
                // ignored.
                callback?.invoke(it)
                state = LoadState.IDLE
            }, { t: Throwable? ->
                if (t is HttpException) {
                    handleResponseError(accessToken, t.response()?.errorBody())
                } else {
                    Logger.error("Failed to request context.", t)
                    state = LoadState.IDLE
                }
            })
    }

    fun load() {
        // Calls made while a load is running are dropped, not queued.
        if (state == LoadState.LOADING) return
        state = LoadState.LOADING
        fetchAuthToken()
    }

    enum class LoadState {
        IDLE, LOADING
    }

}
