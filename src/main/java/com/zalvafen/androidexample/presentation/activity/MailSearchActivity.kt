/*
 * Reads an optional starting query and a participant-only flag from the launching intent, then
 * hosts MailSearchPage with those values and two activity-scoped view models. Both extras are read
 * once in onCreate, and the activity finishes when the page calls onClose.
 */
package com.zalvafen.androidexample.presentation.activity

import android.os.Bundle
import androidx.activity.viewModels
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.mailsearch.MailSearchPage
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

class MailSearchActivity : BaseComposeActivity() {
    
    /**
     * Created lazily on first access and held by the activity's ViewModelStore, so both instances
     * survive configuration changes such as rotation.
     */
    private val mailListViewModel: MailListViewModel by viewModels()
    private val mailDetailViewModel: MailDetailViewModel by viewModels()

    companion object {
        // Intent extra keys that launchers must use; any other key leaves the defaults below in
        // effect.
        const val EXTRA_INITIAL_QUERY = "extra_initial_query"
        const val EXTRA_PARTICIPANT_ONLY = "extra_participant_only"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // orEmpty turns a missing extra into an empty string, so the page always gets a non-null
        // query.
        val initialQuery = intent.getStringExtra(EXTRA_INITIAL_QUERY).orEmpty()
        // An absent flag reads as false.
        val participantOnly = intent.getBooleanExtra(EXTRA_PARTICIPANT_ONLY, false)
        
        setAppContent {
            androidx.compose.material3.MaterialTheme {
                MailSearchPage(
                    mailListViewModel = mailListViewModel,
                    mailDetailViewModel = mailDetailViewModel,
                    initialQuery = initialQuery,
                    participantOnly = participantOnly,
                    onClose = { finish() }
                )
            }
        }
    }
}
