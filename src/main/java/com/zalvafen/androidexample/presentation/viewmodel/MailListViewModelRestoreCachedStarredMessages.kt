/*
 * Applies cached starred rows only while the same token, generation, account and starred folder
 * are still active. An empty cache keeps the current rows but still publishes and fires
 * onRestored.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal fun MailListViewModel.restoreCachedStarredMessages(
    token: Long,
    generation: Int,
    accountKey: String,
    cachedRows: List<MailListRow>,
    onRestored: () -> Unit
) {
    if (token != cacheTaskToken || generation != requestGeneration || accountKey != cacheAccountKey() || !isShowingStarredFolder) {
        return
    }
    if (cachedRows.isNotEmpty()) {
        rows = cachedRows
        starredRows.clear()
        starredRows.addAll(cachedRows)
    }
    publish()
    onRestored()
}
