/*
 * Searches the local cache across folders and turns each match into a list row. The rows are
 * applied on the main dispatcher only if the token, generation, account key and search mode are
 * all still current. Because of this check, a slower earlier search cannot overwrite a newer one.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MailListViewModel.runCachedSearch(
    cacheKey: String,
    conversationPaths: Boolean,
    queryText: String,
    token: Long,
    generation: Int
) {
    // A blank key skips the cache query and gives no rows. conversationPaths selects the search
    // that also takes the current account email.
    val loadedRows = if (cacheKey.isBlank()) {
        emptyList()
    } else {
        (if (conversationPaths)
            cacheStore.searchConversationAllFolders(cacheKey, sessionManager.currentAccountEmail, queryText)
        else
            cacheStore.searchAllFolders(cacheKey, queryText))
            .map { mailData ->
                MailListRow(
                    mailData.toImapMessage(),
                    cachedPreview(mailData),
                    mailData.attachmentNames,
                    folderPath = mailData.folderPath,
                    hasBody = MailBodyRenderer.hasVisibleBody(
                        mailData.htmlBody,
                        mailData.plainTextBody
                    )
                )
            }
    }
    withContext(Dispatchers.Main) {
        if (token == cacheTaskToken && generation == requestGeneration &&
            cacheKey == cacheAccountKey() && isShowingSearchResults
        ) {
            rows = loadedRows
            publish()
        }
    }
}
