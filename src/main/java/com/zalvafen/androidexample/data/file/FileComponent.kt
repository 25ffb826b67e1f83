/*
 * Builds one process-wide Retrofit service and OkHttp client for the file API, both using a client
 * with a bearer interceptor fed by the business session store. initialize must run before
 * requireService or executeDownload, or those throw IllegalStateException; repeat calls keep the
 * first instances. downloadUrl and isDownloadUrl derive the same path from BASE_URL, so URLs built
 * by one are recognised by the other.
 */
package com.zalvafen.androidexample.data.file

import android.app.Application
import com.google.gson.GsonBuilder
import com.zalvafen.androidexample.data.auth.WMailBearerInterceptor
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.NetworkClientFactory
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Company file service module, providing upload and download-related interfaces. */
object FileComponent {

    /**
     * A JVM system property overrides the default; the trailing slash makes Retrofit's relative
     * paths and added segments resolve under "fileapi/" instead of replacing it.
     */
    private val BASE_URL: String = System.getProperty("wmail.file.url") ?: "https://file-service.example/fileapi/"

    /**
     * Volatile so requireService and executeDownload, which read without the lock, see what the
     * synchronized initialize wrote.
     */
    @Volatile
    private var service: WMailFileApiService? = null

    @Volatile
    private var httpClient: OkHttpClient? = null

    @Synchronized
    fun initialize(application: Application) {
        // Only the service is checked, so a second call returns early and keeps the existing
        // client too.
        if (service != null) return
        val okHttpClient =
            NetworkClientFactory.createOkHttpClient(
                interceptorsBeforeLogging = listOf(WMailBearerInterceptor(BusinessComponent.sessionStore)),
            )
        httpClient = okHttpClient
        service =
            NetworkClientFactory.createRetrofit(
                baseUrl = BASE_URL,
                okHttpClient = okHttpClient,
                gson = GsonBuilder().create(),
            ).create(WMailFileApiService::class.java)
    }

    fun requireService(): WMailFileApiService =
        service ?: error("FileComponent must be initialized before use")

    /**
     * Executes a GET request for the given URL with the authenticated client.
     */
    @Throws(IOException::class)
    fun executeDownload(url: String): Response {
        val request = Request.Builder().url(url).get().build()
        // The caller receives the open response and must close it.
        return (httpClient ?: error("FileComponent must be initialized before use")).newCall(request).execute()
    }

    /**
     * Returns whether the provided URL points to the company file download API.
     */
    fun isDownloadUrl(url: String): Boolean {
        // Unparseable input yields false instead of throwing.
        val target: HttpUrl = runCatching { url.toHttpUrl() }.getOrNull() ?: return false
        val downloadUrl: HttpUrl =
            BASE_URL.toHttpUrl()
                .newBuilder()
                .addPathSegments("api/file/download/file")
                .build()
        // The query string is ignored, so any fileId on the download path matches, while a
        // different port or scheme does not.
        return target.scheme == downloadUrl.scheme &&
            target.host == downloadUrl.host &&
            target.port == downloadUrl.port &&
            target.encodedPath == downloadUrl.encodedPath
    }

    /**
     * Builds the download URL for a server-side file identifier.
     */
    fun downloadUrl(fileId: String): String =
        BASE_URL.toHttpUrl()
            .newBuilder()
            .addPathSegments("api/file/download/file")
            .addQueryParameter("fileId", fileId)
            .build()
            .toString()
}
