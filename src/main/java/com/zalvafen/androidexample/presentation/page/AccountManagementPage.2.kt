package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R

@Composable
fun AccountManagementPage(
    removalEnabled: Boolean,
    onUnbindClick: (ManagedAccountUiModel) -> Unit,
) {
    // Only one row can show its swipe actions at a time. The key of that row is stored here, and
    // null means every row is closed. Plain remember keeps it across recompositions but not across
    // configuration changes.
    var revealedAccountKey by remember { mutableStateOf<String?>(null) }

    // Trailing unbind action of an account row; hides the revealed row before forwarding the unbind.
    val trailingContent: @Composable (ManagedAccountUiModel) -> Unit = { account ->
        UnbindAction(
            account = account,
            enabled = removalEnabled,
            onUnbindClick = { selectedAccount ->
                revealedAccountKey = null
                onUnbindClick(selectedAccount)
            }
        )
    }
}

/**
 * The revealed key is passed in from the caller. This section only reports changes through
 * onRevealedAccountChange and never stores the key itself.
 */
@Composable
private fun AccountSection(
    sectionKey: String,
    title: String,
    accounts: List<ManagedAccountUiModel>,
    onAccountClick: (ManagedAccountUiModel) -> Unit,
    onDeleteClick: (ManagedAccountUiModel) -> Unit,
    trailingContent: @Composable (ManagedAccountUiModel) -> Unit,
    actionText: String,
    onActionClick: () -> Unit,
    selectedAccountEmail: String?,
    deleteEnabled: Boolean,
    revealedAccountKey: String?,
    onRevealedAccountChange: (String?) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f8f9fa)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 28.dp top padding counts inside the fixed SECTION_HEADER_HEIGHT. The 1.92.sp letter
        // spacing is 0.16 of the 12.sp font size.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .height(SECTION_HEADER_HEIGHT)
                .padding(start = 16.dp, top = 28.dp, end = 16.dp),
            color = colorResource(R.color.c_9ca3af),
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.92.sp,
        )
        // With an empty list no card is drawn, so the add row sits directly under the header.
        if (accounts.isNotEmpty()) {
            AccountCard(
                sectionKey = sectionKey,
                accounts = accounts,
                onAccountClick = onAccountClick,
                onDeleteClick = onDeleteClick,
                trailingContent = trailingContent,
                selectedAccountEmail = selectedAccountEmail,
                deleteEnabled = deleteEnabled,
                revealedAccountKey = revealedAccountKey,
                onRevealedAccountChange = onRevealedAccountChange,
            )
        }

        // The add row is always shown. When the section has accounts it takes ACCOUNT_ROW_HEIGHT,
        // the same constant used for account rows.
        AddAccountRow(
            text = actionText,
            height = if (accounts.isEmpty()) {
                EMPTY_SECTION_ACTION_HEIGHT
            } else {
                ACCOUNT_ROW_HEIGHT
            },
            onClick = onActionClick,
        )
    }
}
