/*
 * Renders the top of an opened mail: the subject with an optional star, a sender avatar and name,
 * the "to" line and a short date. Every displayed string is derived from the message header at the
 * top of the function, each falling back to a simpler field when blank, then laid out as a subject
 * row above a sender row. The only local state is whether the recipient line is expanded.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.IMAPMessage
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.presentation.page.common.AssetImage

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * When starredOverride is null the star follows the message flags; a non-null value wins outright,
 * letting a caller show a star state the flags do not yet reflect.
 */
@Composable
internal fun MailDetailHeader(
    message: IMAPMessage,
    modifier: Modifier = Modifier,
    starredOverride: Boolean? = null,
) {
    val header = message.header()
    // Trimmed display name first, then the bare mailbox when that is blank; with no header or no
    // from address this is empty, which also leaves the avatar initial empty.
    val sender = header?.from()?.displayName()?.trim()?.toString().orEmpty()
        .ifBlank { header?.from()?.mailbox().orEmpty() }
    // Tries the extracted subject, then the raw subject, then a localized fallback, so the title
    // is never blank.
    val subject = header?.extractedSubject()
        .orEmpty()
        .ifBlank { header?.subject().orEmpty().ifBlank { LanguageManager.text("mail.detail.subject_fallback") } }
    // Only To addresses are listed, each by display name or else mailbox; a missing header or To
    // list gives an empty list.
    val recipients = header?.to().orEmpty().map { address ->
        address.displayName()?.trim()?.toString().orEmpty().ifBlank { address.mailbox().orEmpty() }
    }
    // Keyed on the uid, so opening another message starts collapsed while the choice survives
    // recreation for the same message.
    var recipientsExpanded by rememberSaveable(message.uid()) { mutableStateOf(false) }
    // With one recipient or none no toggle is drawn and the line stays at one ellipsized line.
    val hasMultipleRecipients = recipients.size > 1
    // "MMM d" with the default locale gives e.g. "Mar 5" in English, with no year or time; an
    // absent date shows nothing.
    val date = header?.date()?.let { SimpleDateFormat("MMM d", Locale.getDefault()).format(it) }.orEmpty()
    // The color is looked up from the sender's first character; a null result, or an empty sender,
    // falls back to the default color resource.
    val avatarColor = MyApplication.avatarColor(sender.take(1))?.let { Color(it) }
        ?: colorResource(R.color.c_2563eb)
    // Bit 4 of the current or original flags marks the message as starred
    val starred = starredOverride ?: (((message.flags() or message.originalFlags()) and 4) != 0)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The subject takes weight 1f so the star keeps its place at the right edge even when the
        // subject wraps to two lines.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = subject,
                color = colorResource(R.color.c_1f2937),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (starred) {
                AssetImage(
                    imageName = "mail_starrd.png",
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.dp, top = 2.dp)
                        .size(24.dp),
                )
            }
        }

        Row(
            modifier = Modifier.padding(top = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar shows the sender's first character uppercased.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(avatarColor, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = sender.take(1).uppercase(),
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }

            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                Text(
                    text = sender,
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // When expanded, maxLines is unlimited so every recipient shows; with no
                    // recipients only the prefix and a trailing space appear.
                    Text(
                        text = "${LanguageManager.text("mail.detail.to_prefix")} ${recipients.joinToString(", ")}",
                        color = colorResource(R.color.c_6b7280),
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                        maxLines = if (recipientsExpanded) Int.MAX_VALUE else 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (hasMultipleRecipients) {
                        // Icon shows the action the next tap performs, and tapping it flips the
                        // saved state.
                        AssetImage(
                            imageName = if (recipientsExpanded) {
                                "mail_detail_collapse.png"
                            } else {
                                "mail_detail_expand.png"
                            },
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(20.dp)
                                .clickable { recipientsExpanded = !recipientsExpanded },
                        )
                    }
                }
            }

            // Without a weight the date keeps its natural width while the weighted column before
            // it takes the remaining space.
            Text(
                text = date,
                color = colorResource(R.color.c_9ca3af),
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}
