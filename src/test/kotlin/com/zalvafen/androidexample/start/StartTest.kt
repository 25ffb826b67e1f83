/*
 * Checks a first start with nothing stored. refreshConfig must report source NONE, and
 * SplashActivity must still move on to LoginActivity. The login screen must show the email tab's
 * label as translated text, not as its raw key.
 */
package com.zalvafen.androidexample.start

import androidx.compose.ui.test.onNodeWithText
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import com.zalvafen.androidexample.presentation.activity.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : HostedTest() {
    @Test
    fun startWithNothingStoredGoesOnWithoutConfigAndOpensLogin() {
        // The config licence is blank, so no config is fetched and none is stored.
        assertEquals("NONE", runBlocking { ConfigComponent.repository.refreshConfig() }.source.name)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow(LoginActivity::class.java)

        val emailTab = LanguageManager.text("login.tab.email")
        // Compared with the key itself, so a lookup that hands back the key unchanged fails the
        // test.
        assertNotEquals("login.tab.email", emailTab)
        compose.onNodeWithText(emailTab).assertExists()
    }
}
