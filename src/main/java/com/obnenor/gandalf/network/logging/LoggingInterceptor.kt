/*
 * Logs each HTTP exchange passing through an OkHttp chain through Logger: the request line and a
 * text request body, then the response status line and a readable response body. Bodies are read
 * from copies or buffered clones, so the request and response passed on keep their unread data.
 * Binary content is detected by isPrintable, which samples leading code points. Content-Encoding
 * decides whether a body is skipped, gunzipped for display or shown as is.
 */
package com.obnenor.gandalf.network.logging

import com.obnenor.gandalf.utils.Logger
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.HttpHeaders
import okio.Buffer
import okio.GzipSource
import java.io.EOFException
import java.nio.charset.Charset

class LoggingInterceptor : Interceptor {

    private val charset = Charset.forName("UTF-8")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Logger.debug("--> ${request.method()} ${request.url()}")
        // The request body is written into a fresh Buffer only for logging; a non-printable body
        // logs just the END marker.
        request.body()?.let { requestBody ->
            val buffer = Buffer().apply { requestBody.writeTo(this) }
            val charset: Charset = requestBody.contentType()?.charset(charset) ?: charset
            Logger.debug("")
            if (buffer.isPrintable()) {
                Logger.debug(buffer.readString(charset))
                Logger.debug("--> END ${request.method()}")
            } else {
                Logger.debug("--> END ${request.method()}")
            }
        }

        // Failures are logged and rethrown, so callers see the same exception.
        val response = try {
            chain.proceed(chain.request())
        } catch (e: Exception) {
            Logger.error("<-- HTTP FAILED: $e")
            throw e
        }

        val responseMessage = response.message()
        Logger.debug(
            "<-- HTTP RESULT: ${response.code()}" +
                    (if (responseMessage.isEmpty()) "" else " " + response.message()) +
                            ' '.toString() + response.request().url()
        )
        
        val responseBody = response.body()
        val contentLength = responseBody?.contentLength() ?: 0L
        val headers = response.headers()

        if (responseBody != null && HttpHeaders.hasBody(response)) {

            // Encodings other than identity or gzip can't be shown, so the body is skipped.
            if (response.headers().isEncoded()) {
                Logger.debug("<-- END HTTP (encoded body omitted)")
            } else {

                val source = responseBody.source()
                // Requesting Long.MAX_VALUE makes the source buffer the whole body, so reading
                // source.buffer leaves the body readable for the caller.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                var buffer = source.buffer

                if ("gzip".equals(headers["Content-Encoding"], ignoreCase = true)) {
                    // Decompresses a clone, so the original gzip bytes stay in the source buffer
                    // for the real consumer.
                    GzipSource(buffer.clone()).use { gzippedResponseBody ->
                        buffer = Buffer().apply { writeAll(gzippedResponseBody) }
                    }
                }

                val charset: Charset = responseBody.contentType()?.charset(charset) ?: charset

                if (!buffer.isPrintable()) {
                    Logger.debug("")
                    Logger.debug("<-- END HTTP")
                    return response
                }

                // contentLength is -1 when unknown, so only a body declared empty is skipped.
                if (contentLength != 0L) {
                    Logger.debug("")
                    Logger.debug(buffer.clone().readString(charset))
                }

                Logger.debug("<-- END HTTP")
            }
        } else {
            Logger.debug("<-- END HTTP")
        }
        return response
    }


    companion object {
        /**
         * A missing Content-Encoding header counts as not encoded.
         */
        private fun Headers.isEncoded()
                = get("Content-Encoding")?.let { !it.equals("identity", true) && !it.equals("gzip", true) } ?: false

        /**
         * Returns true if the body in question probably contains human readable text. Uses a small
         * sample of code points to detect unicode control characters commonly used in binary file
         * signatures.
         */
        fun Buffer.isPrintable(): Boolean {
            return try {
                val prefix = Buffer()
                // Samples at most the first 64 bytes and 16 code points; a 10-byte body copies all
                // 10 bytes and the loop stops when they run out.
                val byteCount = if (size < 64) size else 64
                copyTo(prefix, 0, byteCount)
                var i = 0
                while (i < 16) {
                    if (prefix.exhausted()) {
                        break
                    }
                    val codePoint = prefix.readUtf8CodePoint()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                    i++
                }
                true
            } catch (e: EOFException) {
                false // Truncated UTF-8 sequence.
            }

        }

    }

}
