/*
 * Draws the block shown under a mail body: an optional read-receipt prompt with decline and send
 * actions, and then, when there are attachments, a header with the count and a save-all action
 * above a scrollable list of attachment rows. All state stays with the caller. Download progress
 * arrives as sets of attachment partId strings and the receipt flag as a boolean, and each tap is
 * reported back through a callback instead of changing anything here. Visible text comes from
 * LanguageManager keys and colours come from resources.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.attachmentIcon

/**
 * Stateless composable, so the caller must recompose it with new flags and id sets to show
 * progress. The parameters after onReadReceiptDecision have defaults. A caller that wires up no
 * downloads therefore gets empty sets and no-op callbacks, so every attachment shows its download
 * icon and tapping it does nothing.
 */
@Composable
fun MailDetailExtras(
    attachments: List<MailAttachmentMetadata>,
    showReadReceiptPrompt: Boolean,
    onReadReceiptDecision: (Boolean) -> Unit,
    readReceiptProcessing: Boolean = false,
    downloadedAttachmentIds: Set<String> = emptySet(),
    downloadingAttachmentIds: Set<String> = emptySet(),
    onAttachmentDownload: (MailAttachmentMetadata) -> Unit = {},
    onSaveAllAttachments: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so its size or padding constraints apply
    // outside the full-width white background.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        if (showReadReceiptPrompt) {
            // The padding before background leaves a 16×12 dp margin outside the tinted rounded
            // box. The padding after it insets the text inside the box.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .background(
                        color = colorResource(R.color.c_e4ebf8),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(
                    text = LanguageManager.text("mail.detail.read_receipt.prompt"),
                    fontSize = 16.sp,
                    color = colorResource(R.color.c_1f2937),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // While a decision is being processed, a spinner sits to the left of the
                    // buttons. Both buttons are also greyed out and disabled through
                    // clickable(enabled), so no second decision can be sent until the caller
                    // clears the flag.
                    if (readReceiptProcessing) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(18.dp),
                            strokeWidth = 2.dp,
                            color = colorResource(R.color.c_2563eb),
                        )
                    }
                    // Decline reports false to onReadReceiptDecision. The send button below
                    // reports true.
                    Text(
                        text = LanguageManager.text("mail.detail.read_receipt.decline"),
                        fontSize = 16.sp,
                        color = colorResource(
                            if (readReceiptProcessing) R.color.c_9ca3af else R.color.c_6b7280
                        ),
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .clickable(enabled = !readReceiptProcessing) { onReadReceiptDecision(false) },
                    )
                    Text(
                        text = LanguageManager.text("mail.detail.read_receipt.send"),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = colorResource(
                            if (readReceiptProcessing) R.color.c_9ca3af else R.color.c_2563eb
                        ),
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .clickable(enabled = !readReceiptProcessing) { onReadReceiptDecision(true) },
                    )
                }
            }
        }

        // With an empty list the whole attachment section is skipped, so no "0 attachments" header
        // appears.
        if (attachments.isNotEmpty()) {
            // True only when every attachment's partId is in the downloaded set. For example, with
            // three attachments and two of their ids downloaded, the result is false and save-all
            // stays visible.
            val allDownloaded = attachments.all { downloadedAttachmentIds.contains(it.partId) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is placed by replacing the literal "{count}" placeholder in the
                // translated text. A translation without that placeholder shows no number.
                Text(
                    text = LanguageManager.text(
                        "mail.detail.attachments_count",
                    ).replace("{count}", attachments.size.toString()),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.c_9ca3af),
                    modifier = Modifier.padding(end = 4.dp),
                )
                // The divider and save-all link disappear once everything is downloaded.
                // onSaveAllAttachments takes no argument, so the caller decides which attachments
                // to fetch.
                if (!allDownloaded) {
                    VerticalDivider(
                        modifier = Modifier.height(16.dp),
                        thickness = 1.dp,
                        color = colorResource(R.color.c_171d4b9d))
                    Text(
                        text = LanguageManager.text("mail.detail.attachments_save_all"),
                        fontSize = 14.sp,
                        color = colorResource(R.color.c_2563eb),
                        modifier = Modifier
                            .clickable(onClick = onSaveAllAttachments)
                            .padding(start = 8.dp),
                    )
                }
            }
            // heightIn(max = 320.dp) combined with verticalScroll lets the list grow with its
            // content up to 320 dp and then scroll within that height. The scroll position is kept
            // across recompositions by rememberScrollState.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // One row is drawn per list entry in list order. Duplicate entries produce
                // separate rows that share the same download state.
                for (attachment in attachments) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(8.dp),
                            )
                            .border(
                                width = 1.dp,
                                color = colorResource(R.color.c_e5e7eb),
                                shape = RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon name is derived from the file name by attachmentIcon. The same
                        // localized "attachments" label is used as the content description for
                        // every row.
                        AssetImage(
                            imageName = attachmentIcon(attachment.fileName),
                            contentDescription = LanguageManager.text("mail.detail.attachments"),
                            modifier = Modifier.size(32.dp),
                        )
                        // weight(1f) gives the name all width left after the icon, which keeps the
                        // trailing indicator pinned to the right. Long names are cut to one line
                        // with an ellipsis.
                        Text(
                            text = attachment.fileName,
                            fontSize = 15.sp,
                            color = colorResource(R.color.c_1f2937),
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Each row has three states. If the attachment is downloaded, nothing
                        // trails the name. If it is downloading, a spinner trails it. Otherwise a
                        // clickable download icon does. If a partId is in both sets, the
                        // downloaded state wins.
                        if (!downloadedAttachmentIds.contains(attachment.partId)) {
                            if (downloadingAttachmentIds.contains(attachment.partId)) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    strokeWidth = 2.dp,
                                    color = colorResource(R.color.c_2563eb),
                                )
                            } else {
                                // Tapping passes the attachment metadata to onAttachmentDownload
                                // but does not mark it as downloading here. The spinner appears
                                // only after the caller adds the partId to
                                // downloadingAttachmentIds, and until then repeated taps call the
                                // callback again.
                                AssetImage(
                                    imageName = "mail_detail_attchment_download.png",
                                    contentDescription = LanguageManager.text("mail.detail.attachment.download"),
                                    modifier = Modifier
                                        .size(22.dp)
                                        .clickable { onAttachmentDownload(attachment) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
