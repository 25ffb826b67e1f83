package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager

/**
 * 메일 목록 화면 상태입니다.
 */
data class MailListUiState(
    val rows: List<MailListRow> = emptyList(),
    val contentRevision: Long = 0L,
    val scrollToTopRevision: Long = 0L,
    val folders: List<MailFolderItem> = emptyList(),
    val selectableFolders: List<MailFolderItem> = emptyList(),
    val currentFolderName: String = LanguageManager.text("mail.list.folder.inbox"),
    val currentFolderPath: String = "INBOX",
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val isSearchResult: Boolean = false,
    val isUnreadOnly: Boolean = false,
    val inboxUnreadCount: Int = 0,
    val errorMessage: String? = null,
    val requiresConfiguration: Boolean = false
)
