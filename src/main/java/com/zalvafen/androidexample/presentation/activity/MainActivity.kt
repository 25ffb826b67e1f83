/*
 * Gets the list and detail view models for this activity and passes both to MainPage as its
 * content.
 */
package com.zalvafen.androidexample.presentation.activity

import android.os.Bundle
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.MainPage
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

class MainActivity : BaseComposeActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // A ViewModelProvider bound to this activity returns the same instances when onCreate
        // reruns after a configuration change, so list and detail state persist.
        val mailListViewModel = androidx.lifecycle.ViewModelProvider(this)[MailListViewModel::class.java]
        val mailDetailViewModel = androidx.lifecycle.ViewModelProvider(this)[MailDetailViewModel::class.java]
        
        setAppContent {
            MainPage(
                mailListViewModel = mailListViewModel,
                mailDetailViewModel = mailDetailViewModel
            )
        }
    }
}
