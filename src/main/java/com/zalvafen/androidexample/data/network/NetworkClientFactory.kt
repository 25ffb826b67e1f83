/*
 * Builds the OkHttp clients and the Retrofit instance used for network access. Both client
 * builders set 30-second connect and write timeouts and connection retry, add caller interceptors
 * ahead of the debug logger, and add that logger only in debug builds. The download client differs
 * only by disabling the read timeout. createRetrofit normalises the base URL and uses the caller's
 * Gson for body conversion.
 */
package com.zalvafen.androidexample.data.network

import com.google.gson.Gson
import com.zalvafen.androidexample.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClientFactory {
    private const val NETWORK_TIMEOUT_SECONDS = 30L

    fun createOkHttpClient(): OkHttpClient = createOkHttpClient(emptyList())

    fun createOkHttpClient(interceptorsBeforeLogging: List<Interceptor>): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .apply {
                // OkHttp runs application interceptors in the order they are added, so these run
                // before the logger and any request changes they make appear in its output.
                interceptorsBeforeLogging.forEach(::addInterceptor)
                if (BuildConfig.DEBUG) {
                    addInterceptor(HttpDebugLoggingInterceptor())
                }
            }
            .build()

    /**
     * A read timeout of 0 means no limit in OkHttp, so a slow or long body read is never cut off
     * by the read timeout.
     */
    fun createDownloadOkHttpClient(
        interceptorsBeforeLogging: List<Interceptor> = emptyList(),
    ): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .apply {
                interceptorsBeforeLogging.forEach(::addInterceptor)
                if (BuildConfig.DEBUG) {
                    addInterceptor(HttpDebugLoggingInterceptor())
                }
            }
            .build()

    fun createRetrofit(
        baseUrl: String,
        okHttpClient: OkHttpClient,
        gson: Gson,
    ): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl.requireTrailingSlash())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    private fun String.requireTrailingSlash(): String {
        val normalized = trim()
        require(normalized.isNotBlank()) { "Network base URL is empty" }
        return if (normalized.endsWith('/')) normalized else "$normalized/"
    }
}
