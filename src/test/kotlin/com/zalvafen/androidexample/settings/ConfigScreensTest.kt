/*
 * Covers the screens driven by the remote app config: the update prompt, the maintenance screen
 * and the download of resource packs. Update and maintenance screens are started through their
 * start helpers. The intent each one queues on Robolectric's started-activity list is passed to
 * Robolectric.buildActivity, so the real screen gets built. Configs are written with storeConfig.
 * A local HttpServer serves a zip, so refreshConfig can fetch a resource pack without leaving the
 * machine.
 */
package com.zalvafen.androidexample.settings

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.AssetResourceManager
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.domain.model.ConfigMaintenance
import com.zalvafen.androidexample.domain.model.ConfigResource
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import com.zalvafen.androidexample.presentation.activity.ConfigMaintenanceActivity
import com.zalvafen.androidexample.presentation.activity.ConfigUpdateActivity
import com.zalvafen.androidexample.presentation.activity.SplashActivity
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ConfigScreensTest : HostedTest() {
    /**
     * Starts the update screen with the given isUpdate flag and builds the activity from the
     * intent start() queued. setup() takes it to resumed, so its Compose content can be clicked.
     * Only 1 and 2 are used below.
     */
    private fun update(isUpdate: Int): ActivityController<ConfigUpdateActivity> {
        ConfigUpdateActivity.start(app, RemoteAppConfig(isUpdate = isUpdate, appDownloadUrl = "https://download.example/app.apk"))
        return Robolectric.buildActivity(ConfigUpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    @Test
    fun optionalUpdateCanBeClosedAndForcedUpdateCannot() {
        val optional = update(1)
        // With isUpdate 1 the screen offers a later button, and clicking it must finish the
        // activity.
        click("config.update.later")
        assertTrue(optional.get().isFinishing)
        // Destroyed before the forced screen is built, so the text lookups below are answered by
        // the second screen only.
        optional.pause().stop().destroy()

        val forced = update(2).get()
        // With isUpdate 2 there is no later button. The open button must hand the download URL to
        // an ACTION_VIEW intent while the screen stays open.
        assertFalse(has(LanguageManager.text("config.update.later")))
        click("config.update.open")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://download.example/app.apk", view.dataString)
        assertFalse(forced.isFinishing)
    }

    @Test
    fun maintenanceRetryStaysWhileOnAndRestartsWhenOver() {
        // The stored config still reports maintenance, so a retry must keep this screen and start
        // nothing.
        storeConfig(RemoteAppConfig(maintenance = ConfigMaintenance(isMaintenance = true, maintenanceEndDate = "2030-01-01 08:00")))
        ConfigMaintenanceActivity.start(app, "2030-01-01 08:00")
        val activity = Robolectric.buildActivity(ConfigMaintenanceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        click("config.maintenance.retry")
        // Once the retry label is back on screen, a null nextStartedActivity shows the retry
        // opened no other screen.
        waitUntil { has(LanguageManager.text("config.maintenance.retry")) }
        assertNull(shadowOf(app).nextStartedActivity)

        // An empty RemoteAppConfig carries no maintenance, so the next retry must restart at
        // SplashActivity and finish this screen.
        storeConfig(RemoteAppConfig())
        click("config.maintenance.retry")
        follow(SplashActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aStoredConfigsResourcePackIsInstalledWithoutItsMacMetadata() {
        // The zip holds the pack file and a __MACOSX metadata twin of it; each entry's content is
        // just its own name as bytes.
        val archive = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                listOf("pack/notes.txt", "__MACOSX/pack/._notes.txt").forEach { name ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(name.toByteArray())
                }
            }
        }.toByteArray()
        // Port 0 lets the system choose a free port; server.address.port reads it back for the
        // pack URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/pack.zip") { exchange ->
                exchange.sendResponseHeaders(200, archive.size.toLong())
                exchange.responseBody.use { it.write(archive) }
            }
            start()
        }
        // The stored config lists one pack pointing at the local server, and the refreshConfig
        // call below is what fetches it.
        storeConfig(RemoteAppConfig(resources = listOf(ConfigResource("pack", "http://127.0.0.1:${server.address.port}/pack.zip", "v1"))))
        runBlocking { ConfigComponent.repository.refreshConfig() }

        // The install may finish after refreshConfig returns, so this polls until the pack's file
        // can be found.
        waitUntil { AssetResourceManager.findRemoteFile("pack/notes.txt") != null }
        // The metadata entry from the same archive must not be installed.
        assertNull(AssetResourceManager.findRemoteFile("__MACOSX/pack/._notes.txt"))
        server.stop(0)
    }
}
