/*
 * Takes a personal contact through add, edit and delete, checking each step against the server's
 * contact list rather than only the screen. Adding goes through the contacts tab dialog, whose
 * name and email checks report through toasts. Edit and delete call ContactManagementViewModel
 * directly, and the test waits for its submitting flag to clear before it reads the server. Every
 * server read is a fresh refresh, so a cached copy cannot hide a missing write.
 */
package com.zalvafen.androidexample.contacts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.presentation.activity.MainActivity
import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h800dp")
class PersonalContactsTest : HostedTest() {
    /**
     * Refreshes the directory and looks up a custom contact by email, giving null when there is
     * none; a result other than success fails the cast.
     */
    private fun serverContact(email: String) = runBlocking {
        (BusinessComponent.directoryRepository.refresh() as ApiResult.Success).data.customContacts
            .firstOrNull { it.email == email }
    }

    @Test
    fun addChecksNameAndEmailThenEditAndDeleteReachTheServer() {
        logIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText(LanguageManager.text("tab.contacts")).performClick()
        compose.onAllNodesWithContentDescription(LanguageManager.text("contacts.add_title")).onFirst().performClick()

        val confirm = LanguageManager.text("common.ok")
        // Confirming with both fields empty must show the name toast; the email toast can only
        // come once a name is entered.
        compose.onAllNodesWithText(confirm).onLast().performClick()
        assertEquals(LanguageManager.text("contacts.name_required"), ShadowToast.getTextOfLatestToast())
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Henry Guest")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("henry@")
        compose.onAllNodesWithText(confirm).onLast().performClick()
        assertEquals(LanguageManager.text("contacts.email_invalid"), ShadowToast.getTextOfLatestToast())
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("partner.example")
        compose.onAllNodesWithText(confirm).onLast().performClick()
        waitUntil { serverContact("henry@partner.example") != null }
        // The server may store the contact before the app has its answer: wait for the app's toast.
        settle { ShadowToast.getTextOfLatestToast() == LanguageManager.text("contacts.add_success") }
        val added = serverContact("henry@partner.example")!!

        // Edit and delete go through the ViewModel that ContactsNavigation uses.
        val viewModel = ViewModelProvider(activity)[ContactManagementViewModel::class.java]
        // loadContact must finish, seen as editingContact carrying the id, before updateContact
        // runs.
        viewModel.loadContact(added.id)
        waitUntil { viewModel.uiState.value.editingContact?.id == added.id }
        viewModel.updateContact(added.id, "Henry G.", "henry@partner.example", "")
        waitUntil { !viewModel.uiState.value.isSubmitting }
        assertEquals("Henry G.", serverContact("henry@partner.example")?.name)
        viewModel.deleteContact(added.id)
        waitUntil { !viewModel.uiState.value.isSubmitting }
        assertNull(serverContact("henry@partner.example"))
    }
}
