/*
 * Wraps returnToSearchList as a no-argument function object. The detail view model and nav
 * controller are bound when it is built, so it can be passed anywhere a () -> Unit callback is
 * expected.
 */
package com.zalvafen.androidexample.presentation.page.mailsearch

import androidx.navigation.NavHostController
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel

internal class ReturnToSearchListAction(
    private val mailDetailViewModel: MailDetailViewModel,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        returnToSearchList(mailDetailViewModel, navController)
    }
}
