/*
 * Builds the selection-mode controls for a mail list. These are a top bar that toggles select-all
 * and confirms, a bottom action bar whose buttons depend on the folder kind, and a bottom sheet of
 * mark options. mailSelectionFolderType turns a folder path and flag bits into the
 * MailSelectionFolderType that MailSelectionBottomBar switches on, so callers classify the folder
 * first and pass the result in. Apart from the bottom bar's highlighted index, all state lives
 * with the caller, which supplies the selection flags and click callbacks. Every label is looked
 * up by key through LanguageManager.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.CommonBottomSheet
import java.util.Locale

@Composable
fun MailSelectionTopBar(
    allSelected: Boolean,
    onToggleSelectAll: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The outer height of 48dp holds the 47dp row plus the 1dp divider below it, so the bar keeps
    // a fixed total height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(47.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each of the three texts has weight 1f, so the row splits into equal thirds. The left
            // third flips its label on allSelected, and the same onToggleSelectAll callback serves
            // both select and deselect.
            Text(
                text = LanguageManager.text(if (allSelected) "mail.home.cancel_select_all" else "mail.home.select_all"),
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onToggleSelectAll)
                    .padding(vertical = 8.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
            )
            Text(
                text = LanguageManager.text("mail.home.select_email"),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            // Only the right third gets the accent color and a click handler. The centre title is
            // not clickable.
            Text(
                text = LanguageManager.text("common.ok"),
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onConfirm)
                    .padding(vertical = 8.dp),
                color = colorResource(R.color.c_2563eb),
                fontSize = 16.sp,
                textAlign = TextAlign.End,
            )
        }
        // The divider sits under the row as the bar's bottom edge. The bottom bar draws the same
        // divider above its row.
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d),
        )
    }
}

@Composable
fun MailSelectionBottomBar(
    onMark: () -> Unit,
    onDelete: () -> Unit,
    onMove: () -> Unit,
    folderType: MailSelectionFolderType = MailSelectionFolderType.Default,
    hasSelection: Boolean = false,
) {
    // Holds the position of the last tapped button, with -1 meaning none. It is a plain index into
    // the list built below and is not reset when folderType or hasSelection change.
    var selectedItemIndex by remember { mutableIntStateOf(-1) }
    // Only hasSelection gates delete and move, while mark stays enabled even with nothing
    // selected. Drafts get just one delete button, and TrashOrJunk differs from Default only in
    // the permanent-delete label key.
    val items = when (folderType) {
        MailSelectionFolderType.Drafts -> listOf(
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_delete.png",
                selectedIcon = "bottom_menu_delete_del.png",
                textKey = "mail.list.delete",
                enabled = hasSelection,
                onClick = onDelete,
            ),
        )
        MailSelectionFolderType.TrashOrJunk -> listOf(
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_mark.png",
                selectedIcon = "bottom_menu_mark_sel.png",
                textKey = "mail.home.mark",
                enabled = true,
                onClick = onMark,
            ),
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_delete.png",
                selectedIcon = "bottom_menu_delete_del.png",
                textKey = "mail.list.delete.forever",
                enabled = hasSelection,
                onClick = onDelete,
            ),
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_move_folder.png",
                selectedIcon = "bottom_menu_move_folder_sel.png",
                textKey = "mail.home.move",
                enabled = hasSelection,
                onClick = onMove,
            ),
        )
        MailSelectionFolderType.Default -> listOf(
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_mark.png",
                selectedIcon = "bottom_menu_mark_sel.png",
                textKey = "mail.home.mark",
                enabled = true,
                onClick = onMark,
            ),
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_delete.png",
                selectedIcon = "bottom_menu_delete_del.png",
                textKey = "mail.list.delete",
                enabled = hasSelection,
                onClick = onDelete,
            ),
            SelectionBottomBarItem(
                normalIcon = "bottom_menu_move_folder.png",
                selectedIcon = "bottom_menu_move_folder_sel.png",
                textKey = "mail.home.move",
                enabled = hasSelection,
                onClick = onMove,
            ),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, with Default and hasSelection false, only index 0 (mark) is clickable.
            // Tapping it sets selectedItemIndex to 0, so mark shows its selected icon and blue
            // text while delete and move stay grey at 0.4 alpha.
            items.forEachIndexed { index, item ->
                val selected = selectedItemIndex == index
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(96.dp)
                        .clickable(enabled = item.enabled) {
                            // The index is stored before the callback runs, so the highlight
                            // appears even if the callback opens a sheet or changes other state.
                            selectedItemIndex = index
                            item.onClick()
                        },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The same localized label serves as the icon's content description. Disabled
                    // items are dimmed through alpha rather than through a separate icon.
                    AssetImage(
                        imageName = if (selected) item.selectedIcon else item.normalIcon,
                        contentDescription = LanguageManager.text(item.textKey),
                        modifier = Modifier
                            .size(28.dp)
                            .alpha(if (item.enabled) 1f else 0.4f),
                    )
                    Text(
                        text = LanguageManager.text(item.textKey),
                        modifier = Modifier.padding(top = 4.dp),
                        color = colorResource(
                            when {
                                // The selected state is checked first, so a button that was tapped
                                // and later became disabled keeps its blue text. Its icon is still
                                // dimmed by the alpha above.
                                selected -> R.color.c_2563eb
                                item.enabled -> R.color.c_1f2937
                                else -> R.color.c_9ca3af
                            },
                        ),
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

@Composable
fun MailSelectionMarkBottomSheet(
    allMessages: Boolean,
    starredTextKey: String = "mail.home.mark.star",
    showMarkRead: Boolean = true,
    showMarkUnread: Boolean = false,
    onDismiss: () -> Unit,
    onMarkStarred: () -> Unit,
    onMarkRead: () -> Unit,
    onMarkUnread: () -> Unit,
) {
    // Passing Dp.Unspecified as the maximum width lets the sheet span the full screen width
    // instead of using a capped default.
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
            // The title switches between an all-messages heading and the plain mark label,
            // following the same flag that chooses the actions below.
            Text(
                text = if (allMessages) LanguageManager.text("mail.home.mark.all.title") else LanguageManager.text("mail.home.mark"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            HorizontalDivider(
                thickness = 8.dp,
                color = colorResource(R.color.c_edf1f7),
            )
            // In all-messages mode, the only action is read-all, wired to onMarkRead. The starred,
            // read and unread options and their flags are ignored.
            if (allMessages) {
                SelectionSheetAction(LanguageManager.text("mail.home.mark.read_all"), onMarkRead)
            } else {
                SelectionSheetAction(LanguageManager.text(starredTextKey), onMarkStarred)
                // By default, read is shown and unread is hidden. Callers flip showMarkRead and
                // showMarkUnread to offer the opposite action for the current selection.
                if (showMarkRead) {
                    SelectionSheetAction(LanguageManager.text("mail.home.mark.read"), onMarkRead)
                }
                if (showMarkUnread) {
                    SelectionSheetAction(LanguageManager.text("mail.home.mark.unread"), onMarkUnread)
                }
            }
            // Cancel is always the last row and reuses onDismiss, the same callback the sheet gets
            // for being dismissed. The grey colour sets it apart from the blue actions.
            SelectionSheetAction(LanguageManager.text("common.cancel"), onDismiss, colorResource(R.color.c_6b7280))
        }
    }
}

/**
 * Renders one full-width, centred, tappable row of the sheet. The default colour is resolved from
 * resources at composition time, so callers only pass a colour to override the blue.
 */
@Composable
private fun SelectionSheetAction(
    text: String,
    onClick: () -> Unit,
    color: Color = colorResource(R.color.c_2563eb),
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 18.dp),
        color = color,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Folder flags are checked before any name test, and drafts win over trash or junk. A folder whose
 * bits match both masks is classed as Drafts.
 */
fun mailSelectionFolderType(folderPath: String, folderFlags: Int): MailSelectionFolderType {
    // This keeps the last segment after either a slash or a dot, so "INBOX.Trash" and "a/b/Trash"
    // both yield "Trash". A path with neither separator is kept whole.
    val pathName = folderPath.substringAfterLast('/').substringAfterLast('.')
    // English names are trimmed and lowercased with the root locale so matching does not depend on
    // the device language. The non-Latin names below are compared against the raw pathName,
    // untrimmed.
    val path = pathName.trim().lowercase(Locale.ROOT)
    // Flag 0x200 marks a drafts folder; 0x500 covers trash and junk folders.
    val isDrafts = folderFlags and 0x200 != 0 ||
        path in setOf("drafts", "draft") || pathName == "草稿"
    // "Deleted Items" normalizes to "deleted items" and lands in TrashOrJunk. Trash and junk names
    // are tested separately but lead to the same result.
    val isTrash =
        path in setOf("trash", "deleted", "deleted items") || pathName in setOf("已删除", "垃圾箱")
    val isJunk = path in setOf("junk", "spam", "junk e-mail") || pathName == "垃圾邮件"
    // The name sets are created on every call. A path matching none of them, with neither flag
    // mask set, falls through to Default.
    return when {
        folderFlags and 0x200 != 0 || isDrafts -> MailSelectionFolderType.Drafts
        folderFlags and 0x500 != 0 || isTrash || isJunk ->
            MailSelectionFolderType.TrashOrJunk
        else -> MailSelectionFolderType.Default
    }
}
