/*
 * Puts a 3 MiB file in the app's cache folder and checks that Settings shows a size in MB. It then
 * confirms clearing and expects the success toast, an empty cache folder and no MB figure left on
 * screen.
 */
package com.zalvafen.androidexample.settings

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ClearCacheTest : HostedTest() {
    @Test
    fun clearCacheShowsSizeThenClearsIt() {
        loginAs("bob@mail.wmail.example", "Bob@2024")
        // 3 * 1024 * 1024 = 3,145,728 bytes, enough for the screen to report the cache size in MB.
        File(app.cacheDir, "big.bin").writeBytes(ByteArray(3 * 1024 * 1024))
        openSettings()
        waitFor { has(LanguageManager.text("settings.cache_unit_mb")) }

        click("settings.clear_cache")
        click("common.ok")
        waitFor { ShadowToast.getTextOfLatestToast() == LanguageManager.text("me.clear_cache_success") }
        // Zero entries means clearing deleted the file itself, not only the shown size.
        assertEquals(0, app.cacheDir.listFiles()!!.size)
        waitFor { !has(LanguageManager.text("settings.cache_unit_mb")) }
    }
}
