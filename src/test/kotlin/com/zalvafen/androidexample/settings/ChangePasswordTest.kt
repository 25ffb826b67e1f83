/*
 * Walks the corporate account's change-password screen through three rejections: blank fields,
 * differing fields and a password the screen refuses. A valid change follows. After the saved
 * toast the app must go back to LoginActivity. The test then proves the server took the change by
 * logging in with the new password through the login repository directly.
 */
package com.zalvafen.androidexample.settings

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class ChangePasswordTest : HostedTest() {
    // Effects on the main thread (as on a device): the toast after the server call needs it.
    override fun composeRule(): ComposeTestRule = createEmptyComposeRule()

    @Test
    fun changePasswordChecksInputThenChangesItAndLogsOut() {
        loginAs("bob@mail.wmail.example", "Bob@2024")
        openSettings()
        click("settings.account_management")
        waitFor { has("bob@mail.wmail.example") }
        clickText("bob@mail.wmail.example")
        click("settings.change_password")

        click("settings.corporate.password_submit")
        toastIs("settings.corporate.password_incomplete")
        // The two fields are the new password and its confirmation; differing values must give the
        // mismatch toast, not the invalid one.
        type("Newpass1", "Newpass2")
        click("settings.corporate.password_submit")
        toastIs("settings.corporate.password_mismatch")
        // Matching values that the screen's password rule refuses, unlike NewBob2025 below, so
        // this reaches the rule check past the mismatch check.
        type("newpassword", "newpassword")
        click("settings.corporate.password_submit")
        toastIs("settings.corporate.password_invalid")

        type("NewBob2025", "NewBob2025")
        click("settings.corporate.password_submit")
        toastIs("settings.corporate.password_saved")
        follow(LoginActivity::class.java)
        // runBlocking calls the suspend login on the test thread; any result other than
        // ApiResult.Success fails.
        assertTrue(runBlocking { BusinessComponent.loginRepository.loginByEmailPassword("bob@mail.wmail.example", "NewBob2025") } is ApiResult.Success)
    }
}
