/*
 * Supplies an auth token to callers through result callbacks. It reuses the token kept in
 * GeneralPreferences until onTokenRejected marks it rejected, then reissues it or requests a new
 * one over the network. Requests that arrive during a load are queued and all answered by the
 * single call in flight, which saves the new token. Construction discards the stored token when
 * the session counter reports no session or the language tag changed. Network work runs on the io
 * scheduler, and results are handled on the Android main thread.
 */
package com.obnenor.gandalf.network

import android.annotation.SuppressLint
import com.obnenor.gandalf.campaign.GandalfConfig
import com.obnenor.gandalf.campaign.GeneralPreferences
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.TokenResponse
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.isNoSessionCounted
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Controller is responsible for handle API responses and token
 */

internal class TokenManager(
    var apiClient: ApiClient,
    private val storage: GeneralPreferences,
    val config: GandalfConfig,
    sessionCounter: SessionCounter
) {

    /**
     * This is set only by onTokenRejected and reset to false after every successful fetch.
     */
    private var storedTokenRejected: Boolean = false
    /**
     * Callbacks waiting for the load in flight; each is called once and then cleared when the load
     * ends.
     */
    private val pendingCallbacks = CopyOnWriteArrayList<(Result<String>) -> Unit>()
    /**
     * Set to LOADING while a network call is in flight, so later loadToken calls only queue their
     * callback.
     */
    @Volatile private var state: TokenState = TokenState.IDLE

    init {
        // With no session of this version counted yet, the stored token is discarded.
        if (sessionCounter.sessionCount.isNoSessionCounted()) {
            clearStoredToken()
        }
        // storage.languageConfig holds the last seen language tag. On first run or a language change,
        // the stored token is discarded.
        if (storage.languageConfig.isEmpty() || storage.languageConfig != config.getLanguageTag()) {
            storage.languageConfig = config.getLanguageTag()
            clearStoredToken()
        }
    }

    private fun getSavedToken() = storage.authToken

    /**
     * The callback is queued before the state check, so a caller arriving mid-load is answered by
     * the current call. Otherwise useOldToken picks a reissue over a fresh request.
     */
    private fun loadToken(callback: (Result<String>) -> Unit, useOldToken: Boolean) {
        pendingCallbacks.add(callback)

        if (state == TokenState.LOADING) {
            return
        }

        state = TokenState.LOADING
        if (useOldToken) {
            refreshToken()
        } else {
            requestNewToken()
        }
    }

    /**
     * A stored token is returned at once, with no network call and no queueing; an empty one
     * starts a fresh request.
     */
    private fun tryStoredToken(callback: (Result<String>) -> Unit) {
        val token = getSavedToken()
        if (token.isNotEmpty()) {
            callback(Result.success(token))
        } else {
            loadToken(callback, false)
        }
    }

    private fun failPending(error: Throwable) {
        pendingCallbacks.forEach { callback -> callback(Result.failure(error)) }
        pendingCallbacks.clear()
    }

    private fun completeWithToken(token: String) {
        // This is reset so the next requestToken reuses the stored token until onTokenRejected
        // rejects it again.
        storedTokenRejected = false
        storage.authToken = token
        pendingCallbacks.forEach { callback -> callback(Result.success(token)) }
        pendingCallbacks.clear()
    }

    /**
     * Runs on the main thread via observeOn, and state returns to IDLE before any callback runs.
     */
    private fun handleResult(result: Result<Any?>, payloadForError: JSONRPCPayload?) {
        state = TokenState.IDLE

        if (result.isSuccess) {
            // A success always carries a TokenResponse here; a null token fails every waiting
            // callback instead of saving anything.
            val token = (result.getOrNull() as TokenResponse).token
            if (token != null) {
                completeWithToken(token)
            } else {
                failPending(IllegalStateException("Illegal state: token is empty."))
            }
        } else {
            // For an HTTP error with a body, the failure becomes an Exception carrying the body
            // text and the request payload as JSON, e.g. "Error: {...}. RequestBody: {...}". Other
            // errors are passed on unchanged.
            val error = result.exceptionOrNull() as? HttpException
            val errorMessage = if (error != null && error.response()?.errorBody() != null) {
                val errorBody = error.response()?.errorBody()
                val requestData = Gson().toJson(payloadForError)
                Exception("Error: ${errorBody?.string()}. RequestBody: $requestData")
            } else {
                result.exceptionOrNull()
            }
            failPending(errorMessage ?: IllegalStateException("Unknown error"))
        }
    }

    @SuppressLint("CheckResult")
    private fun refreshToken() {
        apiClient
            .reissueToken(getSavedToken())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    handleResult(Result.success(response), null)
                },
                {
                    handleResult(Result.failure(it), PayloadFactory.reissueTokenPayload())
                })
    }

    @SuppressLint("CheckResult")
    private fun requestNewToken() {
        apiClient
            .requestToken(config)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    handleResult(Result.success(response), null)
                },
                {
                    handleResult(Result.failure(it), PayloadFactory.tokenPayload(config))
                })
    }

    fun requestToken(callback: (Result<String>) -> Unit) {
        if (storedTokenRejected) {
            // A rejected stored token is replaced: it is reissued from the stored token, or a
            // new one is requested if none is stored.
            loadToken(callback, getSavedToken().isNotEmpty())
        } else {
            tryStoredToken(callback)
        }
    }

    fun clearStoredToken() {
        storage.clearAuthToken()
    }

    fun onTokenRejected(token: String) {
        // Only a rejection of the token currently stored counts. An empty token or an older,
        // already replaced one sets the flag to false, even if it was true.
        storedTokenRejected = (token.isNotEmpty() && token == getSavedToken())
    }

    internal enum class TokenState { IDLE, LOADING }
}
