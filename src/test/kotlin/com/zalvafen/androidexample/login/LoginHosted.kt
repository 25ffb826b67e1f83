package com.zalvafen.androidexample.login

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonParser
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.presentation.viewmodel.LoginViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Host

/**
 * Set-up of the login tests: logging in through the app's own LoginViewModel, reading the backend.
 * The screen is tall enough that the whole login form is on it, so taps reach every control.
 */
@Config(qualifiers = "h1600dp")
abstract class LoginHosted : HostedTest() {
    /** Logs in as the login screen does, for a user with a single mailbox. */
    fun loginThroughApp(email: String, password: String) {
        val login = LoginViewModel()
        login.loginByEmailPassword(email, password, agreementAccepted = true)
        waitUntil { login.uiState.value!!.let { it.loginSucceeded || it.errorMessageKey != null } }
        assertEquals(null, login.uiState.value!!.errorMessageKey)
    }

    /** The backend's account list for the app's stored token, current mailbox first (empty if it refuses the token). */
    fun serverAccounts(): List<String> {
        val token = BusinessComponent.sessionStore.currentSession()?.token ?: return emptyList()
        val connection = URL(Host.backend.baseUrl() + "rest/wmail/v1/login/accountlist").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (connection.responseCode != 200) return emptyList()
        val data = JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject.get("data")
        if (data == null || !data.isJsonArray) return emptyList()
        return data.asJsonArray.map { it.asJsonObject }.sortedBy { !it.get("isCurrent").asBoolean }.map { it.get("email").asString }
    }

    /** Waits for the next Activity that the app starts and checks its type, without running it. */
    fun assertStarted(type: Class<out Activity>) {
        var intent: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(type.name, intent!!.component!!.className)
    }

    fun text(key: String) = LanguageManager.text(key)

    fun click(key: String) {
        compose.onNodeWithText(text(key)).performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the [index]-th input field of the screen. */
    fun type(index: Int, value: String) {
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
        compose.waitForIdle()
    }

    fun shows(key: String) = compose.onNodeWithText(text(key)).assertExists()
}
