/*
 * Sits in the OkHttp chain so that every Retrofit call sees only the JSON-RPC result, or a failed
 * response holding the error, and never the envelope itself.
 */
package com.obnenor.gandalf.network.logging

import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Unwraps the JSON-RPC envelope: a "result" becomes the body, an "error" becomes a failed (HTTP 400)
 * response with the error object as body, so Retrofit raises an HttpException for it.
 */
class ResponseInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body() ?: return response
        val contentType = body.contentType()
        // string() consumes the body, so every branch below attaches a new one; the original
        // response can no longer be returned after this.
        val text = body.string()
        // Text that is not JSON, or not an object, gives null and is passed on unchanged.
        val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        val error = envelope?.get("error")?.takeUnless { it.isJsonNull }
        val builder = response.newBuilder()
        when {
            // An HTTP success that carries an error becomes 400; an HTTP failure keeps its own
            // code.
            error != null -> builder.code(if (response.isSuccessful) 400 else response.code())
                .message("JSON-RPC error").body(ResponseBody.create(contentType, error.toString()))
            // E.g. {"result":{"success":true}} becomes the body {"success":true}.
            envelope?.has("result") == true -> builder.body(ResponseBody.create(contentType, envelope.get("result").toString()))
            else -> builder.body(ResponseBody.create(contentType, text))
        }
        return builder.build()
    }
}
