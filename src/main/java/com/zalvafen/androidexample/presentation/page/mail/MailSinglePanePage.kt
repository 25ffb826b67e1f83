/*
 * Draws the narrow single-column mail screen and switches between the normal header with tab bar
 * and the selection header, depending on a saveable selectionMode flag. Selection marks are stored
 * on the row objects of listState and changed in place. After each such change,
 * selectionStateRevision is incremented and passed to MailListPane. allSelected is recomputed by
 * currentAllSelected whenever the content revision, the folder or the mode changes, and also when
 * the list reports a selection change. Every path that enters or leaves selection mode, whether
 * from the tab bar, the list or the selection bar, forwards the new value to
 * onSelectionModeChanged.
 */
package com.zalvafen.androidexample.presentation.page.mail

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zalvafen.androidexample.presentation.activity.MailFailedActivity
import com.zalvafen.androidexample.presentation.activity.MailSearchActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

/**
 * 小屏幕单栏主页面：顶部栏+标签栏+失败提示（或整行选择态）+列表主体。
 * 失败提示 banner 独占一整行；标签栏为筛选+文件夹入口，选择态不显示。
 * 点 banner 跳转失败独立页 MailFailedActivity。
 * onOpenDrawer 透传给顶部栏，用于打开抽屉。
 * 整行选择态时隐藏顶部栏，改显示 MailSelectionTopBar（取消 + 全部选中）；
 * 选择状态下退出按钮清空全部 selected 退出；全部选中按钮按当前列表全量选中/取消。
 * 列表内进入/退出选择态通过 onSelectionModeChanged 回传，并同步 selectionMode。
 * 列表内容版本、当前文件夹或选择态变更时即时刷新"全部选中"状态（[allSelected]）。
 */
@Composable
fun MailSinglePanePage(
    listState: MailListUiState?,
    mailListViewModel: MailListViewModel,
    onOpenDrawer: () -> Unit,
    onSelectionModeChanged: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    // selectionMode and allSelected use rememberSaveable, so they survive a configuration change;
    // selectionStateRevision uses plain remember and starts again at 0.
    var selectionMode by rememberSaveable { mutableStateOf(false) }
    // Only changes of this counter matter, not its value.
    var selectionStateRevision by remember { mutableIntStateOf(0) }
    var allSelected by rememberSaveable { mutableStateOf(false) }

    // A change to any key restarts the effect. For example, opening another folder changes
    // currentFolderPath, so allSelected turns false unless every row in the new folder is already
    // selected.
    LaunchedEffect(listState?.contentRevision, listState?.currentFolderPath, selectionMode) {
        allSelected = currentAllSelected(listState)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 选择态隐藏顶部栏，仅显示 MailSelectionTopBar；
            // 退出清空全部 selected 退出选择态；全部选中按钮按当前列表全量选中/取消。
            if (selectionMode) {
                // The toggle sets every row to the negation of allSelected. With 3 rows, 1 of them
                // selected, and allSelected false, all 3 become selected and allSelected turns
                // true. Confirm clears all rows before leaving selection mode, so no marks remain
                // when the normal list returns.
                MailSelectionTopBar(
                    allSelected = allSelected,
                    onToggleSelectAll = {
                        val nextAllSelected = !allSelected
                        listState?.rows?.forEach { it.selected = nextAllSelected }
                        allSelected = nextAllSelected
                        selectionStateRevision++
                    },
                    onConfirm = {
                        listState?.rows?.forEach { it.selected = false }
                        allSelected = false
                        selectionMode = false
                        onSelectionModeChanged(false)
                    }
                )
            } else {
                MailTopBar(
                    onMenuClick = onOpenDrawer,
                    onSearchClick = { context.startActivity(Intent(context, MailSearchActivity::class.java)) },
                    onComposeClick = { context.startActivity(Intent(context, MailSendActivity::class.java)) }
                )
            }
            // 选择态隐藏标签栏，仅保留失败提示 + 列表
            if (!selectionMode) {
                // toggleUnreadFilter flips the filter, so the isUnreadOnly check means Home and
                // multi-select only ever turn it off, and selection starts from the unfiltered
                // list. selectionMode is always false in this branch.
                MailTabBar(
                    currentFolderName = listState?.currentFolderName ?: "",
                    currentFolderPath = listState?.currentFolderPath.orEmpty(),
                    onHomeClick = { if (listState?.isUnreadOnly == true) mailListViewModel.toggleUnreadFilter() },
                    onMultiSelectClick = {
                        if (listState?.isUnreadOnly == true) mailListViewModel.toggleUnreadFilter()
                        selectionMode = true
                        onSelectionModeChanged(true)
                    },
                    onFilterClick = { mailListViewModel.toggleUnreadFilter() },
                    filterActive = listState?.isUnreadOnly == true,
                    selectionMode = selectionMode,
                    inboxUnreadCount = listState?.inboxUnreadCount ?: 0,
                    folders = listState?.folders ?: emptyList(),
                    onSelectFolder = mailListViewModel::selectFolder,
                    onToggleCustomFolders = mailListViewModel::toggleCustomFolders
                )
            }
            // The banner stays visible in both modes.
            MailFailedBanner(onClick = { context.startActivity(Intent(context, MailFailedActivity::class.java)) })
            // weight(1f) gives the list all the height left below the bars.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                // openInDetailPane is false because this layout has no detail pane. When the list
                // reports a selection change, allSelected is recomputed from the current rows
                // before the revision is incremented.
                MailListPane(
                    listState = listState,
                    mailListViewModel = mailListViewModel,
                    openInDetailPane = false,
                    selectionMode = selectionMode,
                    onSelectionModeChanged = { next ->
                        selectionMode = next
                        onSelectionModeChanged(next)
                    },
                    onSelectionStateChanged = {
                        allSelected = currentAllSelected(listState)
                        selectionStateRevision++
                    },
                    selectionStateRevision = selectionStateRevision
                )
            }
        }
    }
}

/**
 * Returns false for a null state or an empty list, so an empty folder never shows as all selected;
 * rows [true, true] give true and [true, false] give false.
 */
private fun currentAllSelected(listState: MailListUiState?): Boolean {
    val rows = listState?.rows ?: return false
    return rows.isNotEmpty() && rows.all { it.selected }
}
