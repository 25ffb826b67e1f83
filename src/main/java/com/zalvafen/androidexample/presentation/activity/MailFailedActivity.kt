/*
 * Hosts MailFailedPage inside a Material 3 theme as this activity's content, and ends the activity
 * when the page calls onBack.
 */
package com.zalvafen.androidexample.presentation.activity

import android.os.Bundle
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.mail.MailFailedPage

class MailFailedActivity : BaseComposeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setAppContent {
            androidx.compose.material3.MaterialTheme {
                MailFailedPage(
                    onBack = { finish() }
                )
            }
        }
    }
}
