/*
 * Checks the About page: the version line, the update check with and without an update in the
 * stored remote config, and the link to the terms page. The version template's %1$s placeholder is
 * filled with 1.0.0 before the test looks for that text on screen.
 */
package com.zalvafen.androidexample.settings

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import com.zalvafen.androidexample.presentation.activity.ConfigUpdateActivity
import com.zalvafen.androidexample.presentation.activity.PolicyWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AboutTest : HostedTest() {
    @Test
    fun aboutShowsVersionChecksUpdatesAndOpensPolicies() {
        loginAs("bob@mail.wmail.example", "Bob@2024")
        openSettings()
        click("me.about")
        assertTrue(has(LanguageManager.text("about.version_template").replace("%1\$s", "1.0.0")))

        click("about.check_update")
        // With nothing stored, the check finds no update and shows a toast.
        toastIs("about.no_update")

        // Stores a remote config that flags an update with a download URL, so the same click now
        // starts ConfigUpdateActivity instead of showing the toast.
        storeConfig(RemoteAppConfig(isUpdate = 1, appDownloadUrl = "https://download.example/app.apk",
            policyUrl = "https://policy.example/"))
        click("about.check_update")
        assertEquals(ConfigUpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        click("about.terms_of_service")
        // The terms link starts PolicyWebViewActivity, read from the app's started activities like
        // the update screen.
        assertEquals(PolicyWebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
