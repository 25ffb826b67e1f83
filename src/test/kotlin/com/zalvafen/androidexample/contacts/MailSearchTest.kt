/*
 * Exercises MailSearchActivity with mail delivered to the hosted inbox before login, checking
 * results both on screen and in the Activity's MailListViewModel. The first test covers the free
 * search across the contacts and mail tabs. The second covers the participant-only search that a
 * contact's view opens through intent extras. The page searches after a delay on the Compose main
 * clock, so every query is followed by advancing that clock before anything is checked.
 */
package com.zalvafen.androidexample.contacts

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.presentation.activity.MailSearchActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class MailSearchTest : HostedTest() {
    /**
     * Builds the Activity through setup and takes its Activity-scoped MailListViewModel from a
     * ViewModelProvider, so the test can poll its state.
     */
    private fun openSearch(intent: Intent): MailListViewModel {
        val activity = Robolectric.buildActivity(MailSearchActivity::class.java, intent).setup().get()
        return ViewModelProvider(activity)[MailListViewModel::class.java]
    }

    @Test
    fun searchFindsCachedMailsAndContactsAndBlankSendsNothing() {
        deliver("frank@partner.example", ALICE, "Quarterly budget")
        deliver("grace@client.example", ALICE, "Lunch plan")
        deliver("frank@partner.example", ALICE, "Budget review", cc = "bob@mail.wmail.example")
        logIn()
        // Waits for the directory data after login, so the contact search on the first tab has
        // entries to match.
        waitUntil { BusinessComponent.directoryRepository.data.value != null }

        // Opened from the mail top bar: no extras, the contacts tab first.
        val model = openSearch(Intent(app, MailSearchActivity::class.java))
        // The page loads the mailbox first, which fills the cache the search reads.
        waitUntil { (model.uiState.value?.rows?.size ?: 0) >= 3 }
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("grace")
        compose.mainClock.advanceTimeBy(600) // the page searches 500 ms after the last change
        compose.onNodeWithText("Grace Client").assertExists()

        // A blank query on the mail tab sends nothing to the view model and shows no mail.
        field.performTextReplacement("")
        compose.onNodeWithText(LanguageManager.text("tab.mail")).performClick()
        compose.mainClock.advanceTimeBy(600)
        // The field was cleared before the switch to the mail tab, so that tab sees a blank query
        // and the model must not be in search mode.
        assertFalse(model.isShowingSearchResults)
        compose.onNodeWithText("Lunch plan").assertDoesNotExist()

        field.performTextInput("budget")
        compose.mainClock.advanceTimeBy(600)
        // Two of the three delivered subjects contain budget, in different letter case, so the
        // wait expects exactly two rows.
        waitUntil { model.isShowingSearchResults && model.uiState.value?.rows?.size == 2 }
        compose.waitForIdle()
        compose.onNodeWithText("Quarterly budget").assertExists()
        compose.onNodeWithText("Budget review").assertExists()
        compose.onNodeWithText("Lunch plan").assertDoesNotExist()
    }

    @Test
    fun emailThreadsOfAContactListOnlyMailsBetweenTheTwo() {
        deliver("frank@partner.example", ALICE, "Invoice 42")
        deliver("frank@partner.example", ALICE, "Team lunch", cc = "bob@mail.wmail.example")
        deliver("grace@client.example", ALICE, "Hello")
        logIn()

        val model = openSearch(
            Intent(app, MailSearchActivity::class.java)
                .putExtra(MailSearchActivity.EXTRA_INITIAL_QUERY, "frank@partner.example")
                .putExtra(MailSearchActivity.EXTRA_PARTICIPANT_ONLY, true)
        )
        // Advances the Compose clock on every poll so the delayed participant search can fire.
        // Only the mail between the two parties may remain; the one that also copies another user
        // must not.
        waitUntil { compose.mainClock.advanceTimeBy(100); model.uiState.value?.rows?.map { it.message.header()?.subject() } == listOf("Invoice 42") }
        compose.waitForIdle()
        compose.onNodeWithText("Invoice 42").assertExists()
        compose.onNodeWithText("Team lunch").assertDoesNotExist()
    }
}
