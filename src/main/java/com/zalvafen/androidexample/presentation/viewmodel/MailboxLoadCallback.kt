/*
 * Handles the IMAP folder-list fetch that starts mailbox initialization. On success it filters and
 * caches the folder list and picks the inbox path. It then records the inbox, drafts, sent, trash
 * and junk paths in the session manager, restores the cached mailbox and publishes. Finally it
 * hands off to either the 163 client-identity step or the folder-info load. Both callbacks first
 * compare their generation with the view model's requestGeneration, so a result from a load that
 * has since been replaced changes nothing.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.IMAPFetchFoldersOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.domain.model.EmailProvider

/**
 * 邮箱初始化获取文件夹和收件箱选择的 IMAP 回调。
 */
class MailboxLoadCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val foldersOperation: IMAPFetchFoldersOperation?,
    private val provider: EmailProvider
) : OperationCallback {
    override fun succeeded() {
        // A newer load has advanced requestGeneration, so this result must not overwrite that
        // load's folders or session paths.
        if (generation != viewModel.requestGeneration) {
            return
        }
        // A null operation or a null folder list becomes an empty list, and inbox selection then
        // falls back to the literal "INBOX".
        val folders = foldersOperation?.folders().orEmpty()
        viewModel.logFolderList(folders, "邮箱初始化")
        val knownPreviousInboxPath = viewModel.sessionManager.inboxFolderPath
        // 标志位 4：不可选择的文件夹
        val nonHiddenFolders = folders.filter { currentFolder ->
            (currentFolder.flags() and 4) == 0
        }.distinctBy { currentFolder -> currentFolder.path() ?: "" }
        // Only the filtered, path-deduplicated list reaches the UI and the cache. The lookups
        // below still scan the unfiltered list, so a folder can be chosen as inbox or trash
        // without being shown.
        viewModel.folders = nonHiddenFolders.map { currentFolder ->
            with(viewModel) { currentFolder.toFolderItem() }
        }
        viewModel.cacheStore.saveFolders(
            accountKey = viewModel.cacheAccountKey(),
            folders = viewModel.folders.map { currentFolder ->
                with(viewModel) { currentFolder.toCachedMailFolder() }
            }
        )
        val previousInboxPath = folders.firstOrNull { currentFolder ->
            currentFolder.path() == knownPreviousInboxPath
        }?.path()
        val flaggedInboxPath = folders.firstOrNull { currentFolder ->
            viewModel.systemFolderType(currentFolder.flags(), currentFolder.path() ?: "") ==
                    MailListViewModel.Companion.SystemFolderType.INBOX
        }?.path()
        // The previous path wins if the server still lists it. Otherwise the first folder
        // classified as INBOX is used, and if there is none, "INBOX". For example, if the previous
        // path "Old" is gone and "Posteingang" is classified INBOX, "Posteingang" is selected.
        val inboxPath = previousInboxPath
            ?: flaggedInboxPath
            ?: "INBOX"
        // If the selected path exists, its classification decides. If it is absent, which happens
        // in the literal fallback case, it counts as inbox when it equals "INBOX" ignoring case.
        viewModel.isShowingInboxFolder = folders.firstOrNull { currentFolder ->
            currentFolder.path() == inboxPath
        }?.let { currentFolder ->
            viewModel.systemFolderType(currentFolder.flags(), inboxPath) == MailListViewModel.Companion.SystemFolderType.INBOX
        } ?: inboxPath.equals("INBOX", ignoreCase = true)
        Log.i(
            "MailListViewModel",
            "IMAP 收件箱选择: previous=$knownPreviousInboxPath, matchedPrevious=$previousInboxPath, flaggedInbox=$flaggedInboxPath, selected=$inboxPath"
        )
        viewModel.sessionManager.inboxFolderPath = inboxPath
        // Each special path is the first server folder of that type, or null when none matches. A
        // folder without a path is classified using an empty string.
        viewModel.sessionManager.draftsFolderPath = folders.firstOrNull { currentFolder ->
            viewModel.systemFolderType(currentFolder.flags(), currentFolder.path() ?: "") == MailListViewModel.Companion.SystemFolderType.DRAFTS
        }?.path()
        viewModel.sessionManager.sentFolderPath = folders.firstOrNull { currentFolder ->
            viewModel.systemFolderType(currentFolder.flags(), currentFolder.path() ?: "") == MailListViewModel.Companion.SystemFolderType.SENT
        }?.path()
        viewModel.sessionManager.trashFolderPath = folders.firstOrNull { currentFolder ->
            viewModel.systemFolderType(currentFolder.flags(), currentFolder.path() ?: "") == MailListViewModel.Companion.SystemFolderType.TRASH
        }?.path()
        viewModel.sessionManager.junkFolderPath = folders.firstOrNull { currentFolder ->
            viewModel.systemFolderType(currentFolder.flags(), currentFolder.path() ?: "") == MailListViewModel.Companion.SystemFolderType.JUNK
        }?.path()
        Log.i(
            "MailListViewModel",
            "IMAP 文件夹路径识别: inbox=${viewModel.sessionManager.inboxFolderPath}, sent=${viewModel.sessionManager.sentFolderPath}, drafts=${viewModel.sessionManager.draftsFolderPath}, trash=${viewModel.sessionManager.trashFolderPath}, junk=${viewModel.sessionManager.junkFolderPath}"
        )
        // The display name is looked up in the filtered list. If the inbox was filtered out or is
        // missing, the localized inbox label is used.
        viewModel.currentFolderName = viewModel.folders.firstOrNull { currentFolder ->
            currentFolder.path == inboxPath
        }?.displayName ?: LanguageManager.text("mail.list.folder.inbox")
        // This runs only after the session paths and the current folder name are set.
        viewModel.restoreCachedMailbox()
        viewModel.publish()
        viewModel.refreshInboxUnreadCount(
            generation = generation,
            force = false
        )
        // 163 accounts pass through the client-identity step first. Other providers go straight to
        // loadFolderInfo with the same generation and inbox path.
        if (provider == EmailProvider.NETEASE_163) {
            viewModel.send163ClientIdentity(generation, provider, inboxPath)
        } else {
            viewModel.loadFolderInfo(generation, provider, inboxPath)
        }
    }

    override fun failed(error: MailException?) {
        if (generation != viewModel.requestGeneration) {
            return
        }
        Log.w(
            "MailListViewModel",
            "邮箱初始化读取文件夹失败: error=${error?.message.orEmpty()}"
        )
        viewModel.fail(error)
    }
}
