package com.zalvafen.androidexample.common

import android.app.Application
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.data.download.DownloadComponent
import com.zalvafen.androidexample.data.file.FileComponent
import kotlin.math.absoluteValue

/**
 * Application entry: builds every component once, before any Activity runs.
 */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        LanguageManager.initialize(this)
        AssetResourceManager.initialize(this)
        BusinessComponent.initialize(this)
        ConfigComponent.initialize(this)
        ConfigComponent.monitor.start()
        FileComponent.initialize(this)
        DownloadComponent.initialize(this)
        ScheduledMailSignalRManager.initialize(BusinessComponent.sessionStore)
    }

    companion object {
        private lateinit var app: MyApplication

        /** Avatar backgrounds, picked by the hash of the avatar text. */
        private val AVATAR_COLORS = intArrayOf(
            0xFF2563EB.toInt(), 0xFF16A34A.toInt(), 0xFFEA580C.toInt(),
            0xFF9333EA.toInt(), 0xFFDB2777.toInt(), 0xFF0891B2.toInt(),
        )

        @get:JvmName("currentInstance")
        val instance: MyApplication
            get() = app

        fun getInstance(): MyApplication = app

        /** Returns the avatar colour for the text, or null when there is no text to show. */
        fun avatarColor(text: String): Int? {
            if (text.isBlank()) return null
            return AVATAR_COLORS[(stringHash(text).toLong().absoluteValue % AVATAR_COLORS.size).toInt()]
        }

        /**
         * Called after a resource pack changed the assets. The language table is reloaded by the
         * caller and asset images follow AssetResourceManager.resourceVersion, so nothing else
         * read from assets is held here.
         */
        fun reloadAssetBackedConfiguration() = Unit
    }
}
