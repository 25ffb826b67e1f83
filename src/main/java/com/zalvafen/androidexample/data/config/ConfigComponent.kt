/*
 * Builds the config stack once per process. One Gson and one OkHttp client are shared by the
 * Retrofit service, the local store and the resource-pack manager, which together feed
 * ConfigRepository and then AppConfigMonitor. initialize must run before repository or monitor is
 * read, since both are lateinit.
 */
package com.zalvafen.androidexample.data.config

import android.app.Application
import com.google.gson.GsonBuilder
import com.zalvafen.androidexample.common.AppConfigMonitor
import com.zalvafen.androidexample.data.network.NetworkClientFactory
import com.zalvafen.androidexample.data.repository.ConfigRepository

object ConfigComponent {
    @Volatile
    private var initialized = false

    lateinit var repository: ConfigRepository
        private set

    lateinit var monitor: AppConfigMonitor
        private set

    @Synchronized
    fun initialize(application: Application) {
        // Because the method is synchronized and the flag is volatile, repeated calls do nothing
        // and keep the objects built from the first Application.
        if (initialized) {
            return
        }
        val gson = GsonBuilder().create()
        val okHttpClient = NetworkClientFactory.createOkHttpClient()
        val retrofit = NetworkClientFactory.createRetrofit(
            System.getProperty("wmail.config.url") ?: "https://config.example/configapi/",
            okHttpClient,
            gson
        )
        val apiService = retrofit.create(ConfigApiService::class.java)
        val localStore = ConfigLocalStore(application, gson)
        val resourcePackManager = ConfigResourcePackManager(application, localStore, okHttpClient)
        repository = ConfigRepository(application, apiService, localStore, resourcePackManager)
        monitor = AppConfigMonitor(application, repository)
        // The flag is set last, so if building throws it stays false and a later call builds
        // everything again.
        initialized = true
    }
}
