/*
 * Draws one row of a mail list in Compose. A private helper colours every case-insensitive match
 * of a search query. The row is a clickable column holding an inner Row and an optional divider.
 * The inner Row has an optional checkbox, an avatar with an unread dot, a weighted text column and
 * an optional star. The text column shows sender, date or schedule, subject, preview and the first
 * attachment. The composable keeps no state: every value comes from parameters, and taps and long
 * presses go straight to the caller's lambdas. Sender, subject and preview all pass through
 * toHighlightedString with the same highlightQuery, so a blank query leaves all three as plain
 * text.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.attachmentIcon
import com.zalvafen.androidexample.presentation.page.common.toAvatarInitials

/**
 * 文件说明：邮件列表项，负责单封邮件的头像、标签、附件和选中态展示。
 */
/* ─── 通用列表项 ──────────────────────────────────────────────────── */

@Composable
fun MailMessageItem(
    sender: String,
    subject: String,
    date: String,
    preview: String,
    avatarColor: Color,
    onClick: () -> Unit,
    avatarText: String? = null,
    onLongClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    unread: Boolean = false,
    starred: Boolean = false,
    selectionMode: Boolean = false,
    selectedForAction: Boolean = false,
    attachments: List<String> = emptyList(),
    scheduledDate: String? = null,
    showReadReceiptReceived: Boolean = false,
    starIconName: String = "mail_starrd.png",
    showDivider: Boolean = true,
    showPreview: Boolean = true,
    highlightQuery: String = "",
    deliveryFailedLabel: String? = null
) {
    // A preview that MailBodyRenderer.isMailHeaderArtifact accepts is swapped for an empty string,
    // so from here on it counts as having no preview.
    val visiblePreview = if (MailBodyRenderer.isMailHeaderArtifact(preview)) "" else preview
    // The preview is hidden when the caller turns it off or when the visible text is blank. For
    // example, a preview of "   " hides the whole preview row, and the read-receipt badge inside
    // that row goes with it, even if showReadReceiptReceived is true.
    val shouldShowPreview = showPreview && visiblePreview.isNotBlank()
    // The caller's modifier is applied first. combinedClickable comes before padding, so the
    // padded margin also reacts to taps and long presses.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 16.dp, end = 16.dp, top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The tint depends on selected, not on selectedForAction. Padding comes after background,
        // so the tinted rounded area includes the 8dp and 12dp insets.
        Row(
            modifier = Modifier
                .background(
                    if (selected) colorResource(R.color.c_0f2563eb) else Color.White,
                    RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The checkbox is only an image with no click handler of its own. Tapping it runs the
            // row's onClick, and the caller toggles selectedForAction.
            if (selectionMode) {
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    AssetImage(
                        imageName = if (selectedForAction)
                            "checkbox_sel.png"
                        else
                            "checkbox_nor.png",
                        contentDescription = LanguageManager.text("mail.home.select_email"),
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // The 40dp outer Box matches the avatar size, so the unread dot can be aligned to the
            // avatar's top-end corner.
            Box(
                modifier = Modifier.size(40.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(avatarColor, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A non-null avatarText is used as given. Otherwise initials are built from
                    // sender, with the localized contacts fallback passed for senders that give
                    // none.
                    Text(
                        text = avatarText ?: sender.toAvatarInitials(LanguageManager.text("contacts.avatar_fallback")),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
                // The dot is declared after the avatar, so it draws on top. Its white border
                // separates it from the coloured avatar.
                if (unread) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(10.dp)
                            .background(Color.Red, CircleShape)
                            .border(1.dp, Color.White, CircleShape)
                    )
                }
            }
            // weight(1f) gives this column all width left after the checkbox, the avatar and the
            // star, so the star stays at the far end.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This inner row takes the weight and leaves the date or schedule at its
                    // natural width on the right.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The sender also takes weight inside its row. A long name ellipsizes on
                        // one line while the failure label keeps its full width.
                        Text(
                            text = sender.toHighlightedString(highlightQuery),
                            modifier = Modifier.weight(1f),
                            color = colorResource(R.color.c_1f2937),
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The label shows only when it is non-null and not blank. The first
                        // padding is an outer gap, and the second pads text inside the red chip.
                        deliveryFailedLabel?.takeIf { it.isNotBlank() }?.let { label ->
                            Text(
                                text = label,
                                modifier = Modifier
                                    .padding(horizontal = 6.dp)
                                    .background(colorResource(R.color.c_e14745), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // Any non-null scheduledDate replaces the date completely, even an empty one,
                    // which shows the alarm icon with no text. The schedule text also serves as
                    // the icon's content description.
                    if (scheduledDate != null) {
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AssetImage(
                                imageName = "mail_schedule_alarm.png",
                                contentDescription = scheduledDate,
                                modifier = Modifier.size(14.dp)
                            )
                            Text(
                                text = scheduledDate,
                                modifier = Modifier.padding(start = 4.dp),
                                color = colorResource(R.color.c_9ca3af),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    } else {
                        // Unlike the schedule text, the date has no maxLines or overflow set, so a
                        // long date can wrap.
                        Text(
                            text = date,
                            color = colorResource(R.color.c_9ca3af),
                            fontSize = 12.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The subject is highlighted with the same query as the sender and may use up to
                // two lines.
                Text(
                    text = subject.toHighlightedString(highlightQuery),
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (shouldShowPreview) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the preview shrink and ellipsize so the read-receipt
                        // badge keeps its width.
                        Text(
                            text = visiblePreview.toHighlightedString(highlightQuery),
                            modifier = Modifier.weight(1f),
                            color = colorResource(R.color.c_6b7280),
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (showReadReceiptReceived) {
                            // The badge background reuses the text colour at 10% alpha, so
                            // background and text stay paired.
                            Text(
                                text = LanguageManager.text("mail.list.read_receipt_received"),
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .background(
                                        colorResource(R.color.c_2563eb).copy(alpha = 0.1f),
                                        RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = colorResource(R.color.c_2563eb),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // Only the first attachment is named. The rest are summarized as a count.
                if (attachments.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // widthIn caps the chip at 160dp no matter how long the file name is.
                        Row(
                            modifier = Modifier
                                .widthIn(max = 160.dp)
                                .background(colorResource(R.color.c_f9fafb), RoundedCornerShape(6.dp))
                                .border(1.dp, colorResource(R.color.c_e5e7eb), RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon is chosen by attachmentIcon from the first attachment
                            // string, the same string shown as text.
                            AssetImage(
                                imageName = attachmentIcon(attachments.first()),
                                contentDescription = LanguageManager.text("mail.detail.attachments"),
                                modifier = Modifier.size(14.dp)
                            )
                            // weight(1f, fill = false) lets the name shrink and ellipsize inside
                            // the 160dp cap without stretching a short name's chip to full width.
                            Text(
                                text = attachments.first(),
                                modifier = Modifier
                                    .padding(start = 6.dp)
                                    .weight(1f, fill = false),
                                color = colorResource(R.color.c_1f2937),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // For example, three attachments replace "{count}" with "2", the number
                        // not named in the chip.
                        if (attachments.size > 1) {
                            Text(
                                text = LanguageManager.text("mail.list.more_attachments")
                                    .replace("{count}", (attachments.size - 1).toString()),
                                modifier = Modifier.padding(start = 10.dp),
                                color = colorResource(R.color.c_6b7280),
                                fontSize = 12.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            // The star is decorative (null content description), and its image can be overridden
            // through starIconName.
            if (starred) {
                AssetImage(
                    imageName = starIconName,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(16.dp)
                )
            }
        }
        // The divider sits below the inner Row inside the clickable column, so it shares the outer
        // horizontal padding.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 4.dp),
                color = colorResource(R.color.c_eeeeee),
                thickness = 1.dp
            )
        }
    }
}

/**
 * 构建关键字高亮文本，列表展示搜索命中时复用。
 */
private fun String.toHighlightedString(query: String): AnnotatedString {
    // Surrounding spaces in the query are ignored, so " in " searches for "in".
    val keyword = query.trim()
    // A blank query returns the text unstyled. This also keeps the loop from running with an empty
    // keyword: indexOf would keep matching at start, and start would never advance.
    if (keyword.isEmpty()) {
        return AnnotatedString(this)
    }
    val builder = AnnotatedString.Builder()
    var start = 0
    // Worked example: "Inbox in" with query "in" first matches at 0 and styles "In", then start
    // becomes 2. The next match is at 6, so "box " is appended plain and "in" styled. start
    // becomes 8, which equals the length, and the loop ends.
    while (start < length) {
        // Matching ignores case, but the appended text is taken from the original string, so the
        // highlighted part keeps its own casing.
        val index = indexOf(keyword, startIndex = start, ignoreCase = true)
        if (index < 0) {
            // No further match, so the remaining tail is appended unstyled and the loop stops.
            builder.append(substring(start))
            break
        }
        builder.append(substring(start, index))
        // The style is pushed just before the match and popped right after it, so only the matched
        // characters get the colour.
        builder.pushStyle(SpanStyle(color = Color(0xFF2563EB)))
        builder.append(substring(index, index + keyword.length))
        builder.pop()
        // The search resumes after the whole match, so matches never overlap. For example, "aaa"
        // with query "aa" highlights only the first two letters.
        start = index + keyword.length
    }
    return builder.toAnnotatedString()
}
