/*
 * Works out which folder kind an opened mail belongs to and builds the mail-detail screen's bottom
 * action bar, the recall confirmation dialog and the "more" bottom sheet from that kind.
 * resolveMailDetailFolderType turns the current folder path and folder list into a
 * MailDetailFolderType. The composables then branch on that value to choose which actions appear.
 * canRecallSentMail computes the canRecall flag that the sheet uses to show or hide its recall
 * row. Every action only forwards a callback passed in by the caller, and labels come from
 * LanguageManager keys. The private helpers give the bar buttons, sheet header texts and sheet
 * rows a shared look.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.IMAPMessage
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.CommonBottomSheet
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem
import java.util.concurrent.TimeUnit

/**
 * Decides whether the recall action should be offered. It does so only for a non-null message
 * opened from the Sent folder, sent within the last 24 hours, and without a read-receipt keyword.
 */
fun canRecallSentMail(message: IMAPMessage?, folderType: MailDetailFolderType): Boolean {
    if (message == null || folderType != MailDetailFolderType.Sent) return false
    // Uses the header date and falls back to the received date. With no header or neither date,
    // there is no time to measure, so recall is refused.
    val sentAt = (message.header()?.date() ?: message.header()?.receivedDate())?.time
        ?: return false
    // The range starts at 0, so a send time in the future gives a negative difference and fails.
    // For example, a mail sent 2 hours ago gives 7,200,000 ms, which lies inside 0..86,400,000, so
    // the check passes. At 25 hours it is 90,000,000 ms and recall is refused.
    val inRecallWindow = System.currentTimeMillis() - sentAt in 0..TimeUnit.HOURS.toMillis(24)
    if (!inRecallWindow) return false
    // A custom flag equal to "$MDNReceived", ignoring case, blocks recall. When customFlags()
    // returns null, it counts as no receipt, so recall stays allowed.
    val hasReadReceipt = message.customFlags()
        ?.any { it.equals("\$MDNReceived", ignoreCase = true) }
        ?: false
    return !hasReadReceipt
}

/**
 * Maps the open folder to a MailDetailFolderType. The starred view wins over any flags. Otherwise
 * the folder whose path matches exactly is looked up.
 */
fun resolveMailDetailFolderType(
    currentFolderPath: String,
    folders: List<MailFolderItem>,
    isStarredFolder: Boolean = false,
): MailDetailFolderType {
    if (isStarredFolder) return MailDetailFolderType.Starred
    val folder = folders.firstOrNull { it.path == currentFolderPath }
    // If no folder has that path, the flags are taken as 0. No bit then matches, and the result is
    // Custom.
    val flags = folder?.flags ?: 0
    // IMAP folder flag bits: drafts, sent, trash, junk, inbox
    return when {
        flags and 0x200 != 0 -> MailDetailFolderType.Drafts
        flags and 0x20 != 0 -> MailDetailFolderType.Sent
        flags and 0x100 != 0 -> MailDetailFolderType.Trash
        flags and 0x400 != 0 -> MailDetailFolderType.Junk
        flags and 0x10 != 0 -> MailDetailFolderType.Inbox
        else -> MailDetailFolderType.Custom
    }
}

/**
 * Bottom bar of the mail-detail screen. The set and order of buttons depend on folderType. Only
 * the delete button honours deleteEnabled; every other button is always enabled.
 */
@Composable
fun MailDetailActionBar(
    deleteEnabled: Boolean,
    onDelete: () -> Unit,
    onForward: () -> Unit,
    onReply: () -> Unit,
    onMore: () -> Unit,
    folderType: MailDetailFolderType = MailDetailFolderType.Inbox,
    onEditDraft: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d),
        )
        // The caller's modifier is applied to this row, not to the outer column, so it does not
        // affect the divider above.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(80.dp)
                .background(Color.White),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Drafts get delete and edit draft. Trash gets permanent delete, reply and more. Junk
            // gets permanent delete and more. Inbox, Sent, Starred and Custom fall to else and get
            // delete, reply, forward and more.
            when (folderType) {
                MailDetailFolderType.Drafts -> {
                    MailDetailAction(
                        iconName = "mail_detail_bottom_delete.png",
                        label = LanguageManager.text("common.delete"),
                        enabled = deleteEnabled,
                        onClick = onDelete,
                    )
                    MailDetailAction(
                        iconName = "bottom_menu_edit.png",
                        label = LanguageManager.text("mail.detail.edit_draft"),
                        onClick = onEditDraft,
                    )
                }
                MailDetailFolderType.Trash -> {
                    MailDetailAction(
                        iconName = "bottom_menu_delete_del.png",
                        label = LanguageManager.text("mail.detail.permanent_delete"),
                        enabled = deleteEnabled,
                        onClick = onDelete,
                    )
                    MailDetailAction(
                        iconName = "mail_detail_bottom_reply.png",
                        label = LanguageManager.text("mail.detail.reply"),
                        onClick = onReply,
                    )
                    MailDetailAction(
                        iconName = "mail_detail_bottom_more.png",
                        label = LanguageManager.text("mail.detail.more"),
                        onClick = onMore,
                    )
                }
                MailDetailFolderType.Junk -> {
                    MailDetailAction(
                        iconName = "bottom_menu_delete_del.png",
                        label = LanguageManager.text("mail.detail.permanent_delete"),
                        enabled = deleteEnabled,
                        onClick = onDelete,
                    )
                    MailDetailAction(
                        iconName = "mail_detail_bottom_more.png",
                        label = LanguageManager.text("mail.detail.more"),
                        onClick = onMore,
                    )
                }
                else -> {
                    MailDetailAction(
                        iconName = "mail_detail_bottom_delete.png",
                        label = LanguageManager.text("common.delete"),
                        enabled = deleteEnabled,
                        onClick = onDelete,
                    )
                    MailDetailAction(
                        iconName = "mail_detail_bottom_reply.png",
                        label = LanguageManager.text("mail.detail.reply"),
                        onClick = onReply,
                    )
                    MailDetailAction(
                        iconName = "mail_detail_bottom_forward.png",
                        label = LanguageManager.text("mail.detail.forward"),
                        onClick = onForward,
                    )
                    MailDetailAction(
                        iconName = "mail_detail_bottom_more.png",
                        label = LanguageManager.text("mail.detail.more"),
                        onClick = onMore,
                    )
                }
            }
        }
    }
}

/**
 * Confirmation dialog shown before recalling a sent mail. The confirm button uses a distinct
 * colour resource. Whether the recall really happens is left to onConfirm.
 */
@Composable
fun MailDetailRecallConfirmation(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    ActionConfirmationDialog(
        title = LanguageManager.text("mail.detail.recall_confirm_title"),
        message = LanguageManager.text("mail.detail.recall_confirm_message"),
        confirmText = LanguageManager.text("mail.detail.recall_confirm_action"),
        confirmButtonColorRes = R.color.c_e14745,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

/**
 * "More" sheet for the open mail. A header row with cancel, title and OK sits above a scrollable
 * list of rows. Which rows appear depends on folderType, read, starred and canRecall.
 */
@Composable
fun MailDetailMoreBottomSheet(
    starred: Boolean,
    onDismiss: () -> Unit,
    onMoveFolder: () -> Unit,
    folderType: MailDetailFolderType = MailDetailFolderType.Inbox,
    onStarred: () -> Unit = {},
    read: Boolean = false,
    onReadToggle: () -> Unit = {},
    onReplyAll: () -> Unit = {},
    onRecall: () -> Unit = {},
    onEditDraft: () -> Unit = {},
    canRecall: Boolean = false,
) {
    CommonBottomSheet(
        onDismiss = onDismiss,
        sheetMaxWidth = Dp.Unspecified,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.c_f8f9fa)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The three header cells share the width equally through weight(1f), so the title
            // stays centred whatever the side labels measure.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(Color.White)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Cancel and OK both only call onDismiss. Neither applies or rolls back
                    // anything.
                    MoreSheetText(
                        text = LanguageManager.text("common.cancel"),
                        color = colorResource(R.color.c_1f2937),
                        textAlign = TextAlign.Start,
                        onClick = onDismiss,
                    )
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // No onClick is passed, so the title is plain text and cannot be tapped.
                    MoreSheetText(
                        text = LanguageManager.text("mail.detail.more"),
                        color = colorResource(R.color.c_1f2937),
                        textAlign = TextAlign.Center,
                    )
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    MoreSheetText(
                        text = LanguageManager.text("common.ok"),
                        color = colorResource(R.color.c_2563eb),
                        textAlign = TextAlign.End,
                        onClick = onDismiss,
                    )
                }
            }
            HorizontalDivider(thickness = 8.dp, color = colorResource(R.color.c_edf1f7))
            // weight(1f) makes the list take the sheet's remaining height. verticalScroll lets the
            // rows scroll when they do not fit.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Move folder is the only row shown for every folder type.
                MoreSheetActionRow(
                    iconName = "mail_more_move.png",
                    text = LanguageManager.text("mail.home.move_folder.title"),
                    showArrow = true,
                    onClick = onMoveFolder,
                )
                // Reply all appears only in this group. Its label and the read and star labels
                // switch on the current state, for example "mark unread" when read is true.
                if (folderType == MailDetailFolderType.Inbox || folderType == MailDetailFolderType.Starred || folderType == MailDetailFolderType.Custom || folderType == MailDetailFolderType.Trash) {
                    MoreSheetActionRow(
                        iconName = "mail_detail_bottom_reply.png",
                        text = LanguageManager.text("mail.detail.reply_all"),
                        onClick = onReplyAll,
                    )
                    MoreSheetActionRow(
                        iconName = "mail_more_mark_unread.png",
                        text = LanguageManager.text(if (read) "mail.home.mark.unread" else "mail.home.mark.read"),
                        onClick = onReadToggle,
                    )
                    MoreSheetActionRow(
                        iconName = "mail_more_cancel_star.png",
                        text = LanguageManager.text(if (starred) "mail.home.mark.unstar" else "mail.home.mark.star"),
                        onClick = onStarred,
                    )
                }
                // Sent adds recall, gated by canRecall, and edit draft after the read and star
                // rows.
                if (folderType == MailDetailFolderType.Sent) {
                    MoreSheetActionRow(
                        iconName = "mail_more_mark_unread.png",
                        text = LanguageManager.text(if (read) "mail.home.mark.unread" else "mail.home.mark.read"),
                        onClick = onReadToggle,
                    )
                    MoreSheetActionRow(
                        iconName = "mail_more_cancel_star.png",
                        text = LanguageManager.text(if (starred) "mail.home.mark.unstar" else "mail.home.mark.star"),
                        onClick = onStarred,
                    )
                    if (canRecall) {
                        MoreSheetActionRow(
                            iconName = "bottom_menu_reject.png",
                            text = LanguageManager.text("mail.detail.recall"),
                            onClick = onRecall,
                        )
                    }
                    MoreSheetActionRow(
                        iconName = "bottom_menu_edit.png",
                        text = LanguageManager.text("mail.detail.edit_draft"),
                        onClick = onEditDraft,
                    )
                }
                // Junk shows only the read and star toggles after move folder. Drafts matches none
                // of these branches, so its sheet holds just the move-folder row.
                if (folderType == MailDetailFolderType.Junk) {
                    MoreSheetActionRow(
                        iconName = "mail_more_mark_unread.png",
                        text = LanguageManager.text(if (read) "mail.home.mark.unread" else "mail.home.mark.read"),
                        onClick = onReadToggle,
                    )
                    MoreSheetActionRow(
                        iconName = "mail_more_cancel_star.png",
                        text = LanguageManager.text(if (starred) "mail.home.mark.unstar" else "mail.home.mark.star"),
                        onClick = onStarred,
                    )
                }
            }
        }
    }
}

/**
 * Fixed 72 dp wide text used for the sheet header cells. It becomes clickable only when onClick is
 * given, so a null callback leaves no tap ripple.
 */
@Composable
private fun MoreSheetText(
    text: String,
    color: Color,
    textAlign: TextAlign = TextAlign.Start,
    onClick: (() -> Unit)? = null,
) {
    Text(
        text = text,
        modifier = Modifier
            .width(72.dp)
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)),
        color = color,
        fontSize = 16.sp,
        textAlign = textAlign,
        lineHeight = 24.sp,
    )
}

/**
 * One list row of the more sheet with an icon, a label, an optional trailing arrow, and a divider
 * below.
 */
@Composable
private fun MoreSheetActionRow(
    iconName: String,
    text: String,
    showArrow: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The horizontal padding applies to the whole column, so the bottom divider is also inset by
    // 16 dp on each side.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        verticalArrangement = Arrangement.Center,
    ) {
        // clickable comes before the vertical padding, so the 16 dp above and below the content is
        // part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
                .padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row text doubles as the icon's content description. The arrow below is
            // decorative and passes null.
            AssetImage(
                imageName = iconName,
                contentDescription = text,
                modifier = Modifier.size(28.dp),
            )
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
            if (showArrow) {
                AssetImage(
                    imageName = "item_arrow_right.png",
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_171d4b9d))
    }
}

/**
 * Single button of the bottom bar, a 72 by 68 dp tap target with an icon over a label.
 */
@Composable
private fun MailDetailAction(
    iconName: String,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .size(width = 72.dp, height = 68.dp)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AssetImage(
            imageName = iconName,
            contentDescription = label,
            modifier = Modifier.size(28.dp),
            alpha = if (enabled) 1f else 0.40f,
        )
        // The label is kept to one line and cut with an ellipsis, so long translations do not grow
        // the 68 dp button.
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
