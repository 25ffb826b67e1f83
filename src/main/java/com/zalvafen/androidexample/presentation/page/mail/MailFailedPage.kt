/*
 * Shows the current account's failed outgoing mails and lets the user retry, edit or delete one
 * from a bottom sheet. MailFailedPage collects the shared FailedMailManager.mails flow, asks the
 * manager to refresh whenever the account email changes, and keeps only that account's mails. The
 * filtered list goes to FailedMailListColumn, either directly in single-pane layouts or inside
 * FailedMailTwoPanePage. Tapping a row stores the mail's id in saveable state, and the action
 * sheet is shown while that id matches a visible mail. Each sheet action clears the id before
 * doing its work, so the sheet closes in every case.
 */
package com.zalvafen.androidexample.presentation.page.mail

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.local.FailedMail
import com.zalvafen.androidexample.data.mailcore.FailedMailManager
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveContentLayout
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AdaptivePaneScaffold
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.CommonBottomSheet
import java.util.Date

@Composable
fun MailFailedPage(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val adaptiveState = rememberAdaptiveLayoutState()
    // The email is keyed into the LaunchedEffect below, so a different account reruns the refresh.
    val accountEmail = MailSessionManager.getInstance().currentAccountEmail
    val mails by FailedMailManager.mails.collectAsState()
    // Only the id is kept, and as a nullable String it survives configuration changes. It is
    // resolved against the current list on each composition, so the sheet disappears by itself
    // once that mail leaves the list, for example after a delete or a refresh.
    var selectedMailId by rememberSaveable { mutableStateOf<String?>(null) }
    // The list state is created here and handed to both layouts, so the scroll position carries
    // over when the page switches between single and two panes.
    val listState = rememberLazyListState()

    // The effect runs on first composition and is cancelled and restarted whenever accountEmail
    // changes.
    LaunchedEffect(accountEmail) {
        FailedMailManager.refresh(accountEmail)
    }

    // The comparison ignores case, so stored addresses that differ only in letter case from the
    // session's address still count as this account's mails.
    val visibleMails = mails.filter { it.accountEmail.equals(accountEmail, ignoreCase = true) }
    val selectedMail = visibleMails.firstOrNull { it.id == selectedMailId }

    when (adaptiveState.contentLayout) {
        AdaptiveContentLayout.SinglePane -> {
            FailedMailListColumn(
                mails = visibleMails,
                listState = listState,
                onBack = onBack,
                onMailClick = { selectedMailId = it.id },
                modifier = modifier
            )
        }

        AdaptiveContentLayout.TwoPane,
        AdaptiveContentLayout.HingeSeparatedTwoPane -> {
            FailedMailTwoPanePage(
                mails = visibleMails,
                listState = listState,
                adaptiveState = adaptiveState,
                onBack = onBack,
                onMailClick = { selectedMailId = it.id },
                modifier = modifier
            )
        }
    }

    // The sheet is drawn after the layout branch, so it appears the same way in single-pane and
    // two-pane modes.
    if (selectedMail != null) {
        FailedMailActionBottomSheet(
            mail = selectedMail,
            onDismiss = { selectedMailId = null },
            onRetry = {
                selectedMailId = null
                if (!FailedMailManager.retry(selectedMail)) {
                    Toast.makeText(
                        context,
                        LanguageManager.text("mail.failed.retry_unavailable"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onEdit = {
                selectedMailId = null
                context.startActivity(
                    Intent(context, MailSendActivity::class.java)
                        .putExtra("failed_mail_id", selectedMail.id)
                )
            },
            onDelete = {
                selectedMailId = null
                FailedMailManager.delete(selectedMail.id)
            }
        )
    }
}

@Composable
private fun FailedMailTwoPanePage(
    mails: List<FailedMail>,
    listState: LazyListState,
    adaptiveState: AdaptiveLayoutState,
    onBack: () -> Unit,
    onMailClick: (FailedMail) -> Unit,
    modifier: Modifier = Modifier
) {
    // The secondary pane is always requested here. 0.40 is passed as the primary pane's fraction
    // for the unseparated case.
    AdaptivePaneScaffold(
        adaptiveState = adaptiveState,
        secondaryPaneVisible = true,
        unseparatedPrimaryFraction = 0.40f,
        modifier = modifier,
        primaryPane = {
            FailedMailListColumn(
                mails = mails,
                listState = listState,
                onBack = onBack,
                onMailClick = onMailClick
            )
        },
        secondaryPane = {
            MailDetailPane(
                detailState = null,
                message = null,
                adaptiveState = adaptiveState,
                onBack = onBack,
                modifier = Modifier.fillMaxSize()
            )
        }
    )
}

@Composable
private fun FailedMailListColumn(
    mails: List<FailedMail>,
    listState: LazyListState,
    onBack: () -> Unit,
    onMailClick: (FailedMail) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FailedMailTopBar(onBack = onBack)
        // Both the empty view and the list take weight(1f), so either one fills the height left
        // under the top bar.
        if (mails.isEmpty()) {
            FailedMailEmpty(modifier = Modifier.weight(1f))
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState
            ) {
                // Keying rows by id keeps each row's identity stable when the flow re-emits. Ids
                // must be unique within the list, because LazyColumn rejects duplicate keys.
                items(mails, key = { it.id }) { mail ->
                    FailedMailListItem(
                        mail = mail,
                        onClick = { onMailClick(mail) }
                    )
                }
            }
        }
    }
}

@Composable
private fun FailedMailTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AssetImage(
            imageName = "navi_back.png",
            contentDescription = LanguageManager.text("common.back"),
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onBack)
        )
        Text(
            text = LanguageManager.text("mail.failed.title"),
            modifier = Modifier.padding(start = 12.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 18.sp
        )
    }
    // The divider sits outside the Row, so it is emitted into the caller's Column directly beneath
    // the bar.
    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_171d4b9d))
}

@Composable
private fun FailedMailEmpty(modifier: Modifier = Modifier) {
    // The Box fills the weighted space its caller gives it, which centres the image and text in
    // the area below the top bar.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AssetImage(
                imageName = "empty_data.png",
                contentDescription = LanguageManager.text("mail.failed.empty"),
                modifier = Modifier.size(120.dp)
            )
            Text(
                text = LanguageManager.text("mail.failed.empty"),
                modifier = Modifier.padding(top = 16.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun FailedMailListItem(
    mail: FailedMail,
    onClick: () -> Unit
) {
    // When toRecipients is blank, the recipients list is joined instead. For example, ["a", "b"]
    // becomes "a, b", and an empty list gives an empty string.
    val displayRecipients = mail.toRecipients.ifBlank { mail.recipients.joinToString(", ") }
    val subject = mail.subject.ifBlank { LanguageManager.text("mail.detail.subject_fallback") }
    // While a retry is in progress, the retrying label replaces the preview. Otherwise the preview
    // is shown, falling back to the error message when the preview is blank.
    val description = if (mail.isRetrying) {
        LanguageManager.text("mail.home.delivery_failed.retrying")
    } else {
        mail.preview.ifBlank { mail.errorMessage }
    }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MailMessageItem(
            sender = displayRecipients,
            subject = subject,
            date = formatMailListDate(Date(mail.updatedAtMillis)),
            preview = description,
            avatarColor = MyApplication.avatarColor(displayRecipients.take(1))?.let(::Color)
                ?: colorResource(R.color.c_2563eb),
            onClick = onClick,
            deliveryFailedLabel = LanguageManager.text("mail.home.delivery_failed.tag")
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colorResource(R.color.c_eeeeee)
        )
    }
}

@Composable
private fun FailedMailActionBottomSheet(
    mail: FailedMail,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    CommonBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Retry, edit and delete are all disabled while the mail is retrying, so a second
            // attempt can't be started or the mail changed mid-retry. Cancel stays enabled in
            // every state.
            FailedMailActionItem(
                text = LanguageManager.text("mail.failed.retry"),
                enabled = !mail.isRetrying,
                onClick = onRetry
            )
            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_e5e7eb))
            FailedMailActionItem(
                text = LanguageManager.text("mail.failed.edit"),
                enabled = !mail.isRetrying,
                onClick = onEdit
            )
            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_e5e7eb))
            FailedMailActionItem(
                text = LanguageManager.text("mail.failed.delete"),
                enabled = !mail.isRetrying,
                color = colorResource(R.color.c_ef4444),
                onClick = onDelete
            )
            // The thicker 8dp divider sets Cancel apart from the three mail actions.
            HorizontalDivider(thickness = 8.dp, color = colorResource(R.color.c_e5e7eb))
            FailedMailActionItem(
                text = LanguageManager.text("common.cancel"),
                onClick = onDismiss
            )
        }
    }
}

@Composable
private fun FailedMailActionItem(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    color: Color = colorResource(R.color.c_1f2937)
) {
    // When enabled is false, clickable ignores taps, and the text below is drawn at 40% alpha of
    // the given colour to look disabled.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (enabled) color else color.copy(alpha = 0.4f),
            fontSize = 16.sp
        )
    }
}
