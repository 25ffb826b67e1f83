/*
 * Renders a small white card that reports how a mail send is going, with a leading indicator and
 * one line of status text. The composable chooses the indicator, and two private helpers map each
 * MailSendStatus case to a localized string and an icon file name. For a Failure, the text depends
 * on savedToFailedMail: a fixed localized message when true, otherwise the failure's own message.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailSendStatus
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * The caller's modifier is applied only to the outer Card, so placement and size come from the
 * caller while the inner padding stays fixed.
 */
@Composable
fun MailSendStatusPopup(
    status: MailSendStatus,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(32.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sending shows a spinner instead of an image, so the sending file name from
            // statusIconName is never requested from here.
            when (status) {
                MailSendStatus.Sending -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
                else -> {
                    AssetImage(
                        imageName = statusIconName(status),
                        contentDescription = statusText(status),
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // Capped at one line with ellipsis, so a long raw failure message is cut off instead
            // of making the card taller.
            Text(
                text = statusText(status),
                color = colorResource(id = R.color.c_1f2937),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Texts are looked up by key through LanguageManager, apart from the raw Failure message.
 */
private fun statusText(status: MailSendStatus): String = when (status) {
    MailSendStatus.Sending -> LanguageManager.text("mail.compose.send_status.sending")
    MailSendStatus.Success -> LanguageManager.text("mail.compose.send_status.success")
    is MailSendStatus.Failure ->
        if (status.savedToFailedMail) LanguageManager.text("mail.compose.send_status.failure")
        else status.message
}

/**
 * Each Failure maps to the same icon, whatever its savedToFailedMail value.
 */
private fun statusIconName(status: MailSendStatus): String = when (status) {
    MailSendStatus.Sending -> "mail_status_sending.png"
    MailSendStatus.Success -> "mail_status_success.png"
    is MailSendStatus.Failure -> "mail_status_fail.png"
}
