/*
 * Shows a tappable one-line banner with the number of failed mails for the signed-in account, and
 * shows nothing when there are none. It reads the current account email from the session manager
 * and asks the failed-mail manager to reload for that account. It then observes the manager's
 * shared mail list, so the count updates whenever that list changes.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.FailedMailManager
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

@Composable
fun MailFailedBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accountEmail = MailSessionManager.getInstance().currentAccountEmail
    val mails by FailedMailManager.mails.collectAsState()
    // Keyed on the account email, so the refresh runs on first composition and again only when the
    // account changes, not on every recomposition.
    LaunchedEffect(accountEmail) {
        FailedMailManager.refresh(accountEmail)
    }
    // Only failed mails of the current account are counted
    val failedCount = mails.count { it.accountEmail.equals(accountEmail, ignoreCase = true) }
    // Mails from other accounts are ignored, so three failures belonging to another account still
    // give zero here and no row is emitted.
    if (failedCount == 0) {
        return
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f5dfdf))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "{count}" placeholder is filled with the count, so two failures put "2" into the
        // localized text. The weight keeps the arrow icon pinned at the end.
        Text(
            text = LanguageManager.text("mail.home.delivery_failed.banner")
                .replace("{count}", failedCount.toString()),
            color = colorResource(R.color.c_e14745),
            fontSize = 14.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        AssetImage(
            imageName = "mail_retry_arraw_right.png",
            contentDescription = LanguageManager.text("mail.failed.title"),
            modifier = Modifier.size(24.dp),
        )
    }
}
