/*
 * Checks the terms and privacy links in the login screen's agreement sentence. Without a stored
 * config, tapping a link starts no activity. A config with a policy base URL is then written into
 * the repository's local store, and the app is started from the splash screen. After that, each
 * link opens PolicyWebViewActivity, whose WebView loads a fixed page under that base, and Back
 * finishes the page.
 */
package com.zalvafen.androidexample.login

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.text.LinkAnnotation
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.data.config.ConfigLocalStore
import com.zalvafen.androidexample.data.repository.ConfigRepository
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import com.zalvafen.androidexample.presentation.activity.PolicyWebViewActivity
import com.zalvafen.androidexample.presentation.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Host

class PolicyPageTest : LoginHosted() {
    /**
     * Taps the first link annotation with the given tag inside the text containing the agreement
     * prefix; other links in the same sentence are skipped.
     */
    private fun clickLink(tag: String) {
        compose.onNodeWithText(text("login.agree_prefix"), substring = true)
            .performFirstLinkClick { (it.item as? LinkAnnotation.Clickable)?.tag == tag }
        compose.waitForIdle()
    }

    /**
     * Walks the view tree depth first and returns the first WebView it finds, or null if there is
     * none.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test
    fun termsAndPrivacyLinksOpenThePolicyPagesOfTheStoredConfig() {
        // Without a stored config (the licence is blank, nothing is fetched) the links open nothing.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        clickLink("user_agreement")
        assertNull(shadowOf(app).nextStartedActivity)
        login.pause().stop().destroy()

        // A config stored as the app stores a fetched one, then the app starts behind the licence check.
        val policyUrl = Host.backend.baseUrl() + "policy"
        // The local store is a private field of the repository, so it is reached by reflection;
        // renaming that field breaks this test.
        val store = ConfigRepository::class.java.getDeclaredField("configLocalStore")
            .apply { isAccessible = true }.get(ConfigComponent.repository) as ConfigLocalStore
        // Only policyUrl is set, so the links depend on nothing else in the config.
        store.saveConfig(RemoteAppConfig(policyUrl = policyUrl))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow(LoginActivity::class.java)

        clickLink("user_agreement")
        val terms = follow(PolicyWebViewActivity::class.java)
        compose.onNodeWithText(text("login.user_agreement")).assertExists()
        // The loaded URL is the config's base plus a per-link file name, here the English terms
        // page.
        assertEquals("$policyUrl/termsofservice_en.html", shadowOf(webViewIn(terms.window.decorView)!!).lastLoadedUrl)
        terms.onBackPressedDispatcher.onBackPressed()
        // Back on the policy page finishes it instead of staying on it.
        assertEquals(true, terms.isFinishing)

        clickLink("privacy_policy")
        val privacy = follow(PolicyWebViewActivity::class.java)
        // The privacy link uses the same base with its own file name.
        assertEquals("$policyUrl/privacypolicy_en.html", shadowOf(webViewIn(privacy.window.decorView)!!).lastLoadedUrl)
    }
}
