/*
 * Wraps the mail page in a modal drawer that lists the linked mailboxes from MailAccountStore
 * under the current account's email. The page gets a callback that opens the drawer through the
 * shared coroutine scope. Choosing an inactive mailbox closes the drawer, asks MailAccountStore to
 * activate it, and calls onAccountChanged only when that reports success. The last item closes the
 * drawer and calls onManageAccountsClick.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import kotlinx.coroutines.launch

/**
 * Account drawer around the mail page. [content] gets the function that opens it. Picking another
 * linked mailbox activates it and calls [onAccountChanged]; the last entry opens account
 * management.
 */
@Composable
fun MailDrawerScaffold(
    adaptiveState: AdaptiveLayoutState,
    onAccountChanged: () -> Unit,
    onManageAccountsClick: () -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Read again each time the drawer opens or closes, so a newly linked mailbox shows up.
    val accounts = remember(drawerState.isOpen) { MailAccountStore.allAccounts(context) }
    // Swipe gestures work only while the drawer is open, so it can be swiped shut but not swiped
    // open over the page; the openDrawer callback is the way in.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(modifier = Modifier.widthIn(max = 320.dp)) {
                // The header shows the email of the account that MailSessionManager holds as
                // current.
                Text(
                    text = MailSessionManager.getInstance().currentAccountEmail,
                    modifier = Modifier.padding(16.dp),
                    fontSize = 16.sp,
                )
                HorizontalDivider()
                // Each row uses the account's own isActive flag, so the active mailbox is the
                // highlighted one.
                accounts.forEach { account ->
                    NavigationDrawerItem(
                        label = { Text(account.mail) },
                        selected = account.isActive,
                        onClick = {
                            scope.launch { drawerState.close() }
                            if (!account.isActive && MailAccountStore.activateAccount(context, account.mail)) {
                                // Reached only for an inactive account whose activation returned
                                // true; tapping the active one just closes the drawer.
                                onAccountChanged()
                            }
                        },
                    )
                }
                // Always the last entry; it closes the drawer before handing off to account
                // management.
                NavigationDrawerItem(
                    label = { Text(LanguageManager.text("settings.account_management")) },
                    selected = false,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onManageAccountsClick()
                    },
                )
            }
        },
    ) {
        // The open call runs in the remembered scope because drawerState.open suspends while the
        // drawer animates.
        content { scope.launch { drawerState.open() } }
    }
}
