/*
 * Drives MainActivity's contacts tab against the hosted services after a direct sign-in, checking
 * the synced organization tree and the contact search. Each test calls logIn before
 * openContactsTab, because the tab shows directory data that must come from the login sync or a
 * repository call. When a contact starts the compose or search screen, follow captures the next
 * started Activity and the test reads the intent extras it was given.
 */
package com.zalvafen.androidexample.contacts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.directory.WMailAddContactRequest
import com.zalvafen.androidexample.data.local.WMailDirectoryCacheStore
import com.zalvafen.androidexample.presentation.activity.MailSearchActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.activity.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

// A phone-sized screen: the default 470dp height cuts the detail page's second button off.
@Config(qualifiers = "w360dp-h800dp")
class DirectoryTest : HostedTest() {
    /**
     * Builds MainActivity through setup and taps the localized contacts tab label; the empty
     * compose rule then finds nodes in that Activity's content.
     */
    private fun openContactsTab() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(LanguageManager.text("tab.contacts")).performClick()
    }

    @Test
    fun organizationTreeSyncedAfterLoginLeadsToAContactToWriteToAndSearchMailsOf() {
        logIn()
        // Synced in the background after login and cached for the tenant (1).
        waitUntil { WMailDirectoryCacheStore.getInstance(app).read(1) != null }
        openContactsTab()

        compose.onNodeWithText("Zalvafen Tech").performClick()
        compose.onNodeWithText("Sales").assertExists()
        compose.onNodeWithText("Engineering").performClick()
        compose.onNodeWithText("Alice Wang").assertExists()
        compose.onNodeWithText("Dave Zhao").performClick()

        compose.onNodeWithText(LanguageManager.text("mail.home.compose")).performClick()
        compose.waitForIdle()
        // This local val shadows the compose rule, so the lines after finish use this.compose to
        // reach the rule again.
        val compose = follow(MailSendActivity::class.java)
        assertEquals("dave@mail.wmail.example", compose.intent.getStringExtra(MailSendActivity.EXTRA_INITIAL_TO_RECIPIENT))
        compose.finish()

        this.compose.onNodeWithText(LanguageManager.text("contacts.view_mails")).performClick()
        this.compose.waitForIdle()
        val search = follow(MailSearchActivity::class.java)
        assertEquals("dave@mail.wmail.example", search.intent.getStringExtra(MailSearchActivity.EXTRA_INITIAL_QUERY))
        assertTrue(search.intent.getBooleanExtra(MailSearchActivity.EXTRA_PARTICIPANT_ONLY, false))
    }

    @Test
    fun searchFindsAContactByTheInitialsOfItsChineseName() {
        logIn()
        // Adds a personal contact straight through the repository so the test needs no add dialog.
        // The query wxm must match the Chinese name by its initials while the other custom contact
        // stays hidden.
        runBlocking { BusinessComponent.directoryRepository.addContact(WMailAddContactRequest("王小明", "xiaoming@partner.example")) }
        openContactsTab()

        compose.onNodeWithContentDescription(LanguageManager.text("contacts.search_placeholder")).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("wxm")
        compose.onNodeWithText("王小明").assertExists()
        compose.onNodeWithText("Grace Client").assertDoesNotExist()
    }
}
