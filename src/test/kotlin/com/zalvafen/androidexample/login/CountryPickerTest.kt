/*
 * Opens the country picker from the login screen's phone tab while the backend is stopped and
 * checks the load-failure text. It then restarts the backend on the same port and retries. It
 * picks a country and hands the picker's result back to the login activity by hand. The login form
 * must then show the picked country's code in place of the default.
 */
package com.zalvafen.androidexample.login

import android.app.Activity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.presentation.activity.CountryActivity
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Host

class CountryPickerTest : LoginHosted() {
    @Test
    fun pickerListsServerCountriesRetriesAfterFailureAndReturnsTheCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click("login.tab.phone")
        waitUntil { compose.onAllNodesWithText("+86").fetchSemanticsNodes().isNotEmpty() }

        // The backend is down when the picker opens: the failure shows with a retry.
        val port = URI(Host.backend.baseUrl()).port
        Host.backend.stop()
        compose.onNodeWithText("+86").performClick()
        // Robolectric records the started activity without running it, so the request is taken
        // from the login activity's shadow.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(CountryActivity::class.java.name, request.intent.component!!.className)
        // The picker is built from the captured intent, so it receives exactly what the login
        // screen sent.
        val picker = Robolectric.buildActivity(CountryActivity::class.java, request.intent).setup().get()
        waitUntil { compose.onAllNodesWithText(text("country.load_failed")).fetchSemanticsNodes().isNotEmpty() }
        Host.backend.start(port)
        click("common.retry")

        // Only the server's countries are listed, named from other/country.json.
        waitUntil { compose.onAllNodesWithText("Hong Kong").fetchSemanticsNodes().isNotEmpty() }
        // A country absent from the server's list must not appear, even if it is named in the
        // local country file.
        compose.onNodeWithText("Italy").assertDoesNotExist()
        compose.onNodeWithText("Hong Kong").performClick()
        compose.waitForIdle()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result is passed to the login activity through its shadow, using the original
        // request intent and the picker's own result code and data.
        shadowOf(login).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitUntil { compose.onAllNodesWithText("+852").fetchSemanticsNodes().isNotEmpty() }
    }
}
