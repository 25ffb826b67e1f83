package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Lays out one section of managed accounts. Without a delete action each account gets a plain row;
// with one, rows can be swiped to reveal it, and only the row whose key matches
// revealedAccountKey is shown revealed.
@Composable
private fun AccountCard(
    sectionKey: String?,
    accounts: List<ManagedAccountUiModel>,
    onAccountClick: (ManagedAccountUiModel) -> Unit,
    onDeleteClick: ((ManagedAccountUiModel) -> Unit)?,
    trailingContent: @Composable (ManagedAccountUiModel) -> Unit,
    selectedAccountEmail: String?,
    deleteEnabled: Boolean,
    revealedAccountKey: String?,
    onRevealedAccountChange: (String?) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        accounts.forEach { account ->
            val rowKey = "$sectionKey:${account.email.lowercase()}"
            // Keying by section plus lowercased email keeps each row's remembered handlers and
            // swipe state attached to its account when the list reorders. A null sectionKey
            // becomes the text "null" in the key, and two emails in one section that differ only
            // in case share a key.
            key(rowKey) {
                if (onDeleteClick == null) {
                    val rowClickHandler = remember(account, onAccountClick) {
                        { onAccountClick(account) }
                    }
                    // Selection compares the email exactly, unlike the lowercased row key.
                    AccountRow(
                        account,
                        rowClickHandler,
                        { trailingContent(account) },
                        account.email == selectedAccountEmail
                    )
                } else {
                    // revealedAccountKey is a remember key so the handler reads the current reveal
                    // state rather than a stale captured value.
                    val rowClickHandler = remember(
                        account,
                        onAccountClick,
                        revealedAccountKey,
                        onRevealedAccountChange
                    ) {
                        {
                            // A tap while a row is revealed only closes it.
                            if (revealedAccountKey == null) {
                                onAccountClick(account)
                            } else {
                                onRevealedAccountChange(null)
                            }
                        }
                    }
                    val deleteClickHandler = remember(account, onDeleteClick) {
                        { onDeleteClick(account) }
                    }
                    val revealClickHandler = remember(rowKey, onRevealedAccountChange) {
                        { onRevealedAccountChange(rowKey) }
                    }
                    val hideClickHandler = remember(
                        rowKey,
                        revealedAccountKey,
                        onRevealedAccountChange
                    ) {
                        {
                            // Only the revealed row may clear the reveal, so hiding this row never
                            // closes a different row.
                            if (revealedAccountKey == rowKey) {
                                onRevealedAccountChange(null)
                            }
                        }
                    }
                    // Since one key is tracked, at most one row is shown revealed at a time.
                    SwipeRevealAccountRow(
                        rowKey,
                        account,
                        rowClickHandler,
                        deleteClickHandler,
                        { trailingContent(account) },
                        account.email == selectedAccountEmail,
                        rowKey == revealedAccountKey,
                        deleteEnabled,
                        revealClickHandler,
                        hideClickHandler
                    )
                }
            }
        }
    }
}
