/*
 * Rebuilds a mailbox's folder list and message rows from the local cache and applies them to the
 * view model. Cache reads and row mapping run in the caller's coroutine context. Only the state
 * changes run on Dispatchers.Main, after checking that token, generation, account, inbox path and
 * search mode still match the request. A restore that passes the check is pushed with publish(),
 * and onRestored runs after that.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MailListViewModel.restoreCachedMailbox(
    restoreFolders: Boolean,
    accountKey: String,
    requestedInboxPath: String,
    token: Long,
    generation: Int,
    forceMessages: Boolean,
    onRestored: (() -> Unit)?
) {
    // distinctBy keeps the first folder for each path, so duplicate cache entries yield one folder
    // item.
    val cachedFolders = if (restoreFolders) cacheStore.allFolders(accountKey).distinctBy { it.path } else emptyList()
    // Rows come from the requested path if it is cached, else from the first folder typed as
    // system INBOX, else from the requested path. With restoreFolders false the list is empty, so
    // the requested path is used.
    val restoredInboxPath = cachedFolders.firstOrNull { it.path == requestedInboxPath }?.path
        ?: cachedFolders.firstOrNull {
            systemFolderType(it.flags, it.path) == MailListViewModel.Companion.SystemFolderType.INBOX
        }?.path
        ?: requestedInboxPath
    val cachedRows = cacheStore.all(accountKey, restoredInboxPath).map { cachedMail ->
        MailListRow(
            message = cachedMail.toImapMessage(),
            preview = cachedPreview(cachedMail),
            attachments = cachedMail.attachmentNames,
            folderPath = restoredInboxPath,
            hasBody = MailBodyRenderer.hasVisibleBody(
                htmlBody = cachedMail.htmlBody,
                plainTextBody = cachedMail.plainTextBody
            )
        )
    }
    withContext(Dispatchers.Main) {
        // Skip the result if a newer request, account or folder switch has superseded this restore.
        if (
            token == cacheTaskToken &&
            generation == requestGeneration &&
            accountKey == cacheAccountKey() &&
            requestedInboxPath == sessionManager.inboxFolderPath &&
            !isShowingSearchResults
        ) {
            if (restoreFolders && cachedFolders.isNotEmpty()) {
                folders = cachedFolders.map { it.toMailFolderItem() }
                sessionManager.inboxFolderPath = restoredInboxPath
                isShowingInboxFolder = folders.firstOrNull { it.path == restoredInboxPath }
                    ?.let { systemFolderType(it.flags, it.path) == MailListViewModel.Companion.SystemFolderType.INBOX }
                    ?: restoredInboxPath.equals("INBOX", ignoreCase = true)
                currentFolderName = folders.firstOrNull { it.path == restoredInboxPath }?.displayName
                    ?: LanguageManager.text("mail.list.folder.inbox")
            }
            // An empty cache never clears rows, and rows already shown are replaced only when
            // forceMessages is set.
            if (cachedRows.isNotEmpty() && (forceMessages || rows.isEmpty())) {
                rows = cachedRows
            }
            publish()
            onRestored?.invoke()
        }
    }
}
