/*
 * Draws the folder and filter strip of the mail list and passes every tap up through callbacks.
 * The only state held here is whether the folder menu is open. The folder name and the unread
 * filter share one flag: whichever of the two filterActive picks gets the accent colour, and the
 * other gets the normal colour. Menu rows mark the current folder by comparing paths, which sets
 * both the text colour and the `_sel` icon chosen by mailFolderIconName.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.viewmodel.MAIL_FOLDER_GROUP_PATH
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem

/**
 * Bar under the top bar: the open folder (tap shows all its mail, the arrow opens the folder
 * menu), the unread filter with the inbox unread count, and the multi-select entry. The
 * "my folders" group entry of the menu expands or collapses the custom folders.
 */
@Composable
fun MailTabBar(
    currentFolderName: String,
    currentFolderPath: String,
    onHomeClick: () -> Unit,
    onMultiSelectClick: () -> Unit,
    onFilterClick: () -> Unit,
    filterActive: Boolean,
    selectionMode: Boolean,
    inboxUnreadCount: Int,
    folders: List<MailFolderItem>,
    onSelectFolder: (MailFolderItem) -> Unit,
    onToggleCustomFolders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The menu's open state is local and not saved, so it starts closed each time this bar enters
    // composition. It also decides which arrow image is shown.
    var folderMenuVisible by remember { mutableStateOf(false) }
    val accent = colorResource(R.color.c_2563eb)
    val normal = colorResource(R.color.c_1f2937)
    // The white background and full width apply to both the 44dp row and the divider under it.
    Column(modifier = modifier.fillMaxWidth().background(Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The Box anchors the DropdownMenu to the folder name and arrow, so the menu opens at
            // that spot rather than at the row's start.
            Box {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the name calls onHomeClick; only the arrow opens the menu. The name
                    // takes the accent colour when the filter is off. For example, filterActive
                    // false gives an accent name and a normal-coloured filter label.
                    Text(
                        text = currentFolderName,
                        modifier = Modifier.clickable(onClick = onHomeClick).padding(vertical = 8.dp),
                        color = if (filterActive) normal else accent,
                        fontSize = 15.sp,
                    )
                    // The arrow shows arrow_up while the menu is open. Its click only sets the
                    // flag to true; the menu is closed by a dismiss or by picking a folder.
                    AssetImage(
                        imageName = if (folderMenuVisible) "arrow_up.png" else "arrow_down.png",
                        contentDescription = LanguageManager.text("mail.drawer.open"),
                        modifier = Modifier.padding(start = 4.dp).size(20.dp)
                            .clickable { folderMenuVisible = true },
                    )
                }
                // A dismiss, such as a tap outside or back, closes the menu without calling
                // anything.
                DropdownMenu(expanded = folderMenuVisible, onDismissRequest = { folderMenuVisible = false }) {
                    folders.forEach { folder ->
                        val selected = folder.path == currentFolderPath
                        // A row counts as selected when its path equals currentFolderPath. That
                        // flag picks both the accent text and the `_sel` icon.
                        DropdownMenuItem(
                            text = { Text(folder.displayName, color = if (selected) accent else normal) },
                            leadingIcon = {
                                AssetImage(
                                    imageName = mailFolderIconName(folder, selected),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                )
                            },
                            onClick = {
                                if (folder.path == MAIL_FOLDER_GROUP_PATH) {
                                    // The group row leaves the menu open and only calls
                                    // onToggleCustomFolders. The open menu then shows whatever
                                    // folders list arrives on the next composition.
                                    onToggleCustomFolders()
                                } else {
                                    // The menu is shut before onSelectFolder runs, so it is closed
                                    // whatever that callback does.
                                    folderMenuVisible = false
                                    onSelectFolder(folder)
                                }
                            },
                        )
                    }
                }
            }
            // The count is added only when it is positive: 3 gives " (3)" after the label, and 0
            // shows the bare label. It is always the inbox count, whichever folder is open.
            Text(
                text = LanguageManager.text("mail.list.filter.unread") +
                    if (inboxUnreadCount > 0) " ($inboxUnreadCount)" else "",
                modifier = Modifier.padding(start = 16.dp).clickable(onClick = onFilterClick).padding(vertical = 8.dp),
                color = if (filterActive) accent else normal,
                fontSize = 15.sp,
            )
            // The Spacer takes the leftover width, pushing the multi-select checkbox to the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))
            // The checkbox image follows selectionMode. The tap is only reported; the caller
            // decides the new mode.
            AssetImage(
                imageName = if (selectionMode) "checkbox_sel.png" else "checkbox_nor.png",
                contentDescription = LanguageManager.text("mail.home.select_email"),
                modifier = Modifier.size(24.dp).clickable(onClick = onMultiSelectClick),
            )
        }
        // A 1dp divider under the row closes off the bar.
        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_171d4b9d))
    }
}
