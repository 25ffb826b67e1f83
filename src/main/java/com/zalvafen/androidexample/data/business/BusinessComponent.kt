/*
 * Builds, once per process, the networking stack and every business repository of the app, and
 * hands them out through a process-wide singleton. initialize creates a session store, an OkHttp
 * client with device-info and bearer interceptors, and one Retrofit instance from which each
 * repository's API service is created. The finished graph is stored as a single
 * BusinessDependencies value. All accessors, createService and syncDirectoryInBackground read that
 * value through requireDependencies, so initialize must run before any of them or they throw
 * IllegalStateException.
 */
package com.zalvafen.androidexample.data.business

import android.app.Application

import com.google.gson.GsonBuilder
import com.zalvafen.androidexample.data.auth.AndroidWMailDeviceInfoProvider
import com.zalvafen.androidexample.data.auth.WMailBearerInterceptor
import com.zalvafen.androidexample.data.auth.WMailDeviceInfoInterceptor
import com.zalvafen.androidexample.data.auth.WMailSessionRepository
import com.zalvafen.androidexample.data.auth.WMailSessionStore
import com.zalvafen.androidexample.data.business.accountsettings.WMailAccountSettingsApiService
import com.zalvafen.androidexample.data.business.accountsettings.WMailAccountSettingsGateway
import com.zalvafen.androidexample.data.business.accountsettings.WMailAccountSettingsRepository
import com.zalvafen.androidexample.data.business.auth.WMailAuthApiService
import com.zalvafen.androidexample.data.business.auth.WMailLoginGateway
import com.zalvafen.androidexample.data.business.auth.WMailLoginRepository
import com.zalvafen.androidexample.data.business.auth.WMailPasswordApiService
import com.zalvafen.androidexample.data.business.auth.WMailPasswordGateway
import com.zalvafen.androidexample.data.business.auth.WMailPasswordRepository
import com.zalvafen.androidexample.data.business.directory.WMailDirectoryApiService
import com.zalvafen.androidexample.data.business.directory.WMailDirectoryGateway
import com.zalvafen.androidexample.data.business.directory.WMailDirectoryRepository
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateApiService
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateGateway
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateRepository
import com.zalvafen.androidexample.data.business.mailrecall.WMailMailRecallApiService
import com.zalvafen.androidexample.data.business.mailrecall.WMailMailRecallGateway
import com.zalvafen.androidexample.data.business.mailrecall.WMailMailRecallRepository
import com.zalvafen.androidexample.data.business.reference.WMailReferenceApiService
import com.zalvafen.androidexample.data.business.reference.WMailReferenceGateway
import com.zalvafen.androidexample.data.business.reference.WMailReferenceRepository
import com.zalvafen.androidexample.data.business.scheduledmail.WMailScheduledMailApiService
import com.zalvafen.androidexample.data.business.scheduledmail.WMailScheduledMailGateway
import com.zalvafen.androidexample.data.business.scheduledmail.WMailScheduledMailRepository
import com.zalvafen.androidexample.data.network.NetworkClientFactory
import com.zalvafen.androidexample.data.network.WMailSessionBusinessEventCenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BusinessComponent {
    @Volatile
    private var dependencies: BusinessDependencies? = null

    /**
     * Each getter goes through requireDependencies on every read, so nothing is cached here and
     * reading any of them before initialize throws. The values are exposed as gateway types while
     * concrete repositories are built behind them.
     */
    val sessionStore: WMailSessionStore
        get() = requireDependencies().sessionStore

    val loginRepository: WMailLoginGateway
        get() = requireDependencies().loginRepository

    val passwordRepository: WMailPasswordGateway
        get() = requireDependencies().passwordRepository

    val mailGateRepository: WMailMailGateGateway
        get() = requireDependencies().mailGateRepository

    val accountSettingsRepository: WMailAccountSettingsGateway
        get() = requireDependencies().accountSettingsRepository

    val referenceRepository: WMailReferenceGateway
        get() = requireDependencies().referenceRepository

    val directoryRepository: WMailDirectoryGateway
        get() = requireDependencies().directoryRepository

    val scheduledMailRepository: WMailScheduledMailGateway
        get() = requireDependencies().scheduledMailRepository

    val mailRecallRepository: WMailMailRecallGateway
        get() = requireDependencies().mailRecallRepository

    /**
     * Takes the graph once, then runs the directory refresh on the application scope so the caller
     * does not wait for it. Because that scope has a SupervisorJob, a failed refresh does not
     * cancel other coroutines launched on it.
     */
    fun syncDirectoryInBackground() {
        val currentDependencies = requireDependencies()
        currentDependencies.applicationScope.launch {
            currentDependencies.directoryRepository.refresh()
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one graph. Later calls return at the
     * early check and leave the existing graph untouched, even if a different Application is
     * passed.
     */
    @Synchronized
    fun initialize(application: Application) {
        if (dependencies != null) {
            return
        }

        val sessionStore = WMailSessionRepository.create(application.applicationContext)
        // Gives the event center a check that reports whether the session store currently holds a
        // session; the check is evaluated each time it is invoked, not once here.
        WMailSessionBusinessEventCenter.initialize {
            sessionStore.currentSession() != null
        }
        val deviceInfoProvider = AndroidWMailDeviceInfoProvider(application.applicationContext)
        // Both interceptors go into interceptorsBeforeLogging in this order, device info first and
        // then bearer. The bearer interceptor is handed the same session store that the
        // repositories below receive.
        val okHttpClient = NetworkClientFactory.createOkHttpClient(
            interceptorsBeforeLogging = listOf(
                WMailDeviceInfoInterceptor(deviceInfoProvider),
                WMailBearerInterceptor(sessionStore)
            )
        )
        // The base URL comes from the wmail.backend.url system property when it is set, otherwise
        // from a fixed default. Gson is built with default settings.
        val retrofit = NetworkClientFactory.createRetrofit(
            baseUrl = System.getProperty("wmail.backend.url") ?: "https://mail-backend.example/webapi/",
            okHttpClient = okHttpClient,
            gson = GsonBuilder().create()
        )
        // Every API service below comes from this one Retrofit instance, so all of them share the
        // client, the interceptors and the base URL. Only login, account settings and directory
        // also receive the session store, and directory also gets the application context.
        val loginRepository = WMailLoginRepository(
            service = retrofit.create(WMailAuthApiService::class.java),
            sessionStore = sessionStore
        )
        val passwordRepository = WMailPasswordRepository(
            service = retrofit.create(WMailPasswordApiService::class.java)
        )
        val referenceRepository = WMailReferenceRepository(
            service = retrofit.create(WMailReferenceApiService::class.java)
        )
        val mailGateRepository = WMailMailGateRepository(
            service = retrofit.create(WMailMailGateApiService::class.java)
        )
        val accountSettingsRepository = WMailAccountSettingsRepository(
            service = retrofit.create(WMailAccountSettingsApiService::class.java),
            sessionStore = sessionStore
        )
        val directoryRepository = WMailDirectoryRepository(
            service = retrofit.create(WMailDirectoryApiService::class.java),
            sessionStore = sessionStore,
            context = application.applicationContext
        )
        val scheduledMailRepository = WMailScheduledMailRepository(
            service = retrofit.create(WMailScheduledMailApiService::class.java)
        )
        val mailRecallRepository = WMailMailRecallRepository(
            service = retrofit.create(WMailMailRecallApiService::class.java)
        )

        // Assigned only after every part is built, so readers see either null or a complete graph.
        // The application scope used for background work runs on Dispatchers.IO.
        dependencies = BusinessDependencies(
            retrofit = retrofit,
            sessionStore = sessionStore,
            loginRepository = loginRepository,
            passwordRepository = passwordRepository,
            referenceRepository = referenceRepository,
            mailGateRepository = mailGateRepository,
            accountSettingsRepository = accountSettingsRepository,
            directoryRepository = directoryRepository,
            scheduledMailRepository = scheduledMailRepository,
            mailRecallRepository = mailRecallRepository,
            applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    }

    /**
     * Lets callers build additional Retrofit services over the same client and base URL. It throws
     * if initialize has not run yet.
     */
    fun <T> createService(serviceClass: Class<T>): T {
        return requireDependencies().retrofit.create(serviceClass)
    }

    /**
     * Reified shortcut that passes T's Java class to the method above, for example
     * createService<WMailAuthApiService>().
     */
    inline fun <reified T> createService(): T {
        return createService(T::class.java)
    }

    private fun requireDependencies(): BusinessDependencies {
        // The one place where use before initialize becomes an IllegalStateException with a fixed
        // message.
        return dependencies ?: throw IllegalStateException(
            "BusinessComponent must be initialized before use"
        )
    }
}
