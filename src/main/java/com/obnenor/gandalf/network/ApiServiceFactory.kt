/*
 * Builds the Retrofit instance used for API calls. It uses an OkHttp client with logging and
 * response interceptors and 35-second connect, read and write timeouts, an RxJava 2 call adapter
 * so services return Observables, and Gson for JSON bodies.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.network.logging.LoggingInterceptor
import com.obnenor.gandalf.network.logging.ResponseInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal class ApiServiceFactory(
    private val baseUrl: String,
    private val connectTimeout: Long = 35,
    private val readTimeout: Long = 35,
    private val writeTimeout: Long = 35
) {

    private fun buildClient(): OkHttpClient {

        // Application interceptors run in the order added, so LoggingInterceptor wraps
        // ResponseInterceptor and sees what it returns.
        return OkHttpClient.Builder()
            .addInterceptor(LoggingInterceptor())
            .addInterceptor(ResponseInterceptor())
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build()
    }

    fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
