/*
 * Immutable state for a single mail's detail view: the selected message and its folder, loading
 * and deleting flags, HTML body, errors, star and read status, attachment download sets, and
 * read-receipt prompt state.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata

/**
 * Every field has a default, so MailDetailUiState() is the empty state, and changes can come from
 * copy(). The nullable isStarred and isRead start as null, which keeps them distinct from an
 * explicit false.
 */
data class MailDetailUiState(
    val selectedMessageUid: Long? = null,
    val selectedMessageFolderPath: String? = null,
    val isInTrash: Boolean = false,
    val isInStarredFolder: Boolean = false,
    val isLoading: Boolean = false,
    val isDeleting: Boolean = false,
    val documentHtml: String? = null,
    val errorMessage: String? = null,
    val deletedMessageUid: Long? = null,
    val recallMessageUid: Long? = null,
    val movedMessageUid: Long? = null,
    val isStarred: Boolean? = null,
    val starredMessageUid: Long? = null,
    val readErrorMessage: String? = null,
    val isRead: Boolean? = null,
    val readMessageUid: Long? = null,
    val attachments: List<MailAttachmentMetadata> = emptyList(),
    val downloadedAttachmentIds: Set<String> = emptySet(),
    val downloadingAttachmentIds: Set<String> = emptySet(),
    val showReadReceiptPrompt: Boolean = false,
    val readReceiptProcessing: Boolean = false,
    val readReceiptFeedback: String? = null,
    val readReceiptReceivedMessageId: String? = null
)
