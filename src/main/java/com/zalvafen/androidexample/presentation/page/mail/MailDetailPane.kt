/*
 * Renders the detail pane for one selected mail: an optional top bar, a scrollable body and a
 * bottom action bar, plus the bottom sheets those controls open. The caller supplies all data
 * through the UI state and the message, and receives every user decision through callbacks, so the
 * pane changes no mail itself. Local remembered flags decide which sheet is open, and the sheet
 * callbacks change these flags to move from one sheet to the next: more, then move folder, then
 * create folder and back to move folder. A message counts as shown only when its uid matches the
 * selected uid in the state, and this check controls the header, the body, the attachments and the
 * action bar.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.IMAPMessage
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationBottomSheet
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailActionBar
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailExtras
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailFolderType
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailHeader
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailMoreBottomSheet
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailRecallConfirmation
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailTopBar
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailWebView
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailCreateFolderBottomSheet
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailMoveFolderBottomSheet
import com.zalvafen.androidexample.presentation.page.maildetail.canRecallSentMail
import com.zalvafen.androidexample.presentation.page.maildetail.hasVisibleMailBody
import com.zalvafen.androidexample.presentation.page.maildetail.resolveMailDetailFolderType
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem

/**
 * Composable pane whose callbacks all default to no-ops, so a caller passes only the actions it
 * supports; `modifier` sizes the outer column, and `folders` with `currentFolderPath` feed both
 * the folder-type lookup and the move sheet.
 */
@Composable
fun MailDetailPane(
    detailState: MailDetailUiState?,
    message: IMAPMessage?,
    adaptiveState: AdaptiveLayoutState,
    modifier: Modifier,
    showTopBar: Boolean = true,
    onBack: () -> Unit = {},
    canNavigatePrevious: Boolean = false,
    canNavigateNext: Boolean = false,
    onNavigatePrevious: () -> Unit = {},
    onNavigateNext: () -> Unit = {},
    onReply: () -> Unit = {},
    onForward: () -> Unit = {},
    onDelete: () -> Unit = {},
    onMore: () -> Unit = {},
    onToggleStarred: () -> Unit = {},
    folders: List<MailFolderItem> = emptyList(),
    currentFolderPath: String = "",
    onMoveMail: (String) -> Unit = {},
    onCreateFolder: (String) -> Unit = {},
    onToggleRead: () -> Unit = {},
    onReplyAll: () -> Unit = {},
    onRecall: () -> Unit = {},
    onEditDraft: () -> Unit = {},
    isStarredFolder: Boolean = false,
    onReadReceiptDecision: (Boolean) -> Unit = {},
    onAttachmentDownload: (MailAttachmentMetadata) -> Unit = {},
    onSaveAllAttachments: () -> Unit = {},
) {
    // A null state is replaced by a default-built state, so the code below reads its fields
    // without null checks.
    val detail = detailState ?: MailDetailUiState()
    // These flags are local UI state kept across recompositions; each one only opens or closes one
    // of the sheets below.
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmRecall by remember { mutableStateOf(false) }
    var moreSheetVisible by remember { mutableStateOf(false) }
    var moveFolderSheetVisible by remember { mutableStateOf(false) }
    var createFolderSheetVisible by remember { mutableStateOf(false) }
    val detailScrollState = rememberScrollState()
    // Keyed on the selected uid, so each change of selection scrolls the body back to the top, and
    // so does a change to or from null.
    LaunchedEffect(detail.selectedMessageUid) {
        detailScrollState.scrollTo(0)
    }
    // This is remembered without a key, so it keeps its first value when `currentFolderPath`
    // changes; that is why the move-folder action resets it before it opens the move sheet.
    var selectedMoveFolderPath by remember { mutableStateOf(currentFolderPath) }
    // The folder is treated as starred when either the caller's flag or the state's flag says so.
    val currentFolderType = resolveMailDetailFolderType(
        currentFolderPath = currentFolderPath,
        folders = folders,
        isStarredFolder = isStarredFolder || detail.isInStarredFolder,
    )
    // Deleting counts as permanent only in Trash or Junk, and this changes only the texts of the
    // delete confirmation.
    val deleteIsPermanent = currentFolderType == MailDetailFolderType.Trash ||
        currentFolderType == MailDetailFolderType.Junk
    // Both conditions are needed. For example, a selected uid of 42 with a message whose uid is 41
    // gives false, and the pane then shows the empty placeholder instead of the header and body of
    // the other message.
    val hasSelectedMessage = detail.selectedMessageUid != null && message?.uid() == detail.selectedMessageUid
    val visibleAttachments = detail.attachments
    // This is computed once per composition and used in two places: to enable the recall item in
    // the more sheet and to check again inside its callback.
    val canRecallCurrentMessage = canRecallSentMail(message, currentFolderType)

    Column(
        modifier = modifier
            .background(Color.White)
            .clipToBounds(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showTopBar) {
            MailDetailTopBar(
                onBack = onBack,
                canNavigatePrevious = canNavigatePrevious,
                canNavigateNext = canNavigateNext,
                onNavigatePrevious = onNavigatePrevious,
                onNavigateNext = onNavigateNext,
            )
        }
        // `weight(1f)` gives this box all the height left over by the top bar and the action bar,
        // so the action bar stays at the bottom while only the inner column scrolls.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(detailScrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header needs a non-null message as well, because `hasSelectedMessage` alone
                // allows a null message only when the selected uid is also null.
                if (message != null && hasSelectedMessage) {
                    MailDetailHeader(
                        message = message,
                        starredOverride = detail.isStarred,
                    )
                }
                // The body is shown only when there is HTML. In the Drafts folder it is also shown
                // only when `hasVisibleMailBody` finds content in that HTML, so an empty draft
                // shows no web view.
                val hasDetailBody = hasSelectedMessage &&
                    detail.documentHtml != null &&
                    (
                        currentFolderType != MailDetailFolderType.Drafts ||
                            hasVisibleMailBody(detail.documentHtml)
                        )
                if (hasSelectedMessage) {
                    // This first extras block gets an empty attachment list, so above the body it
                    // shows only the read-receipt prompt, and only once loading has finished.
                    MailDetailExtras(
                        attachments = emptyList(),
                        showReadReceiptPrompt = !detail.isLoading && detail.showReadReceiptPrompt,
                        onReadReceiptDecision = onReadReceiptDecision,
                        readReceiptProcessing = detail.readReceiptProcessing,
                        downloadedAttachmentIds = detail.downloadedAttachmentIds,
                        downloadingAttachmentIds = detail.downloadingAttachmentIds,
                        onAttachmentDownload = onAttachmentDownload,
                        onSaveAllAttachments = onSaveAllAttachments,
                    )
                    if (hasDetailBody) {
                        // Keying on the uid makes Compose build a new web view for each selected
                        // message instead of reusing the one from the previous message.
                        key(detail.selectedMessageUid) {
                            MailDetailWebView(
                                html = detail.documentHtml.orEmpty(),
                                attachments = detail.attachments,
                                onAttachmentDownload = onAttachmentDownload,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                            )
                        }
                    }
                    // This second extras block lists the attachments below the body and turns the
                    // prompt off, so the prompt never appears twice.
                    MailDetailExtras(
                        attachments = visibleAttachments,
                        showReadReceiptPrompt = false,
                        onReadReceiptDecision = onReadReceiptDecision,
                        downloadedAttachmentIds = detail.downloadedAttachmentIds,
                        downloadingAttachmentIds = detail.downloadingAttachmentIds,
                        onAttachmentDownload = onAttachmentDownload,
                        onSaveAllAttachments = onSaveAllAttachments,
                    )
                } else {
                    // The placeholder has a fixed height of 240 dp and its image and text are
                    // centred inside it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            AssetImage(
                                imageName = "empty_data.png",
                                contentDescription = LanguageManager.text("mail.home.empty_detail"),
                                modifier = Modifier.size(120.dp),
                            )
                            Text(
                                text = LanguageManager.text("mail.home.empty_detail"),
                                modifier = Modifier.padding(top = 16.dp),
                                color = colorResource(R.color.c_6b7280),
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
            // The overlay is drawn after the scrolling column in the same box, so it covers the
            // content. Its white fill at 0.86 alpha leaves the content faintly visible behind the
            // spinner.
            if (detail.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.86f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colorResource(R.color.c_2563eb))
                }
            }
        }
        // The action bar is shown only for a matched message. Delete is disabled while a delete is
        // running, and it opens a confirmation instead of deleting at once.
        if (hasSelectedMessage) {
            MailDetailActionBar(
                deleteEnabled = !detail.isDeleting,
                onDelete = { confirmDelete = true },
                onForward = onForward,
                onReply = onReply,
                onMore = { moreSheetVisible = true },
                folderType = currentFolderType,
                onEditDraft = onEditDraft,
            )
        }
    }

    // The sheet closes itself before it calls `onDelete`, so the confirmation does not stay open
    // while the deletion runs.
    if (confirmDelete) {
        ActionConfirmationBottomSheet(
            title = LanguageManager.text(if (deleteIsPermanent) "mail.detail.permanent_delete" else "common.delete"),
            message = LanguageManager.text(
                if (deleteIsPermanent) {
                    "mail.detail.permanent_delete_confirm"
                } else {
                    "mail.detail.delete_confirm"
                },
            ),
            onDismiss = { confirmDelete = false },
            onContinue = {
                confirmDelete = false
                onDelete()
            },
        )
    }

    if (moreSheetVisible) {
        // Without a value in the state, fall back to the message's flag bits
        val starred = detail.isStarred ?: ((((message?.flags() ?: 0) or (message?.originalFlags() ?: 0)) and 4) != 0)
        // Each value from the state wins when it is non-null. Otherwise the current and original
        // flags are ORed: flags 0 with original flags 5 give 5, so `5 and 1` is nonzero (read) and
        // `5 and 4` is nonzero (starred). A null message gives 0, so both are false.
        val read = detail.isRead ?: ((((message?.flags() ?: 0) or (message?.originalFlags() ?: 0)) and 1) != 0)

        // Each item hides this sheet before it acts. Moving to another folder first resets the
        // chosen path to the current folder, so the move sheet starts from where the mail is now.
        MailDetailMoreBottomSheet(
            starred = starred,
            onDismiss = { moreSheetVisible = false },
            onMoveFolder = {
                moreSheetVisible = false
                selectedMoveFolderPath = currentFolderPath
                moveFolderSheetVisible = true
            },
            folderType = currentFolderType,
            onStarred = {
                moreSheetVisible = false
                onToggleStarred()
            },
            read = read,
            onReadToggle = {
                moreSheetVisible = false
                onToggleRead()
            },
            onReplyAll = {
                moreSheetVisible = false
                onReplyAll()
            },
            onRecall = {
                moreSheetVisible = false
                if (canRecallCurrentMessage) {
                    // The check is repeated inside the callback, so the recall confirmation opens
                    // only when recall is allowed, even if the sheet still fires the item.
                    confirmRecall = true
                }
            },
            onEditDraft = {
                moreSheetVisible = false
                onEditDraft()
            },
            canRecall = canRecallCurrentMessage,
        )
    }

    // `onRecall` runs only after this second confirmation, and the confirmation closes before the
    // call.
    if (confirmRecall) {
        MailDetailRecallConfirmation(
            onDismiss = { confirmRecall = false },
            onConfirm = {
                confirmRecall = false
                onRecall()
            },
        )
    }

    // Picking a folder only updates the remembered path. Confirming with a blank path returns
    // early and leaves the sheet open without calling `onMoveMail`.
    if (moveFolderSheetVisible) {
        MailDetailMoveFolderBottomSheet(
            folders = folders,
            selectedFolderPath = selectedMoveFolderPath,
            onFolderSelected = { selectedMoveFolderPath = it },
            onCreateFolder = {
                moveFolderSheetVisible = false
                createFolderSheetVisible = true
            },
            onDismiss = { moveFolderSheetVisible = false },
            onConfirm = {
                val targetPath = selectedMoveFolderPath.takeIf(String::isNotBlank) ?: return@MailDetailMoveFolderBottomSheet
                moveFolderSheetVisible = false
                onMoveMail(targetPath)
            },
            currentFolderPath = currentFolderPath,
        )
    }

    // Confirming a name closes this sheet, reopens the move sheet and then calls `onCreateFolder`.
    // The chosen move path stays as it was, so the new folder is not selected automatically.
    if (createFolderSheetVisible) {
        MailDetailCreateFolderBottomSheet(
            onDismiss = { createFolderSheetVisible = false },
            onConfirm = { folderName ->
                createFolderSheetVisible = false
                moveFolderSheetVisible = true
                onCreateFolder(folderName)
            },
        )
    }
}
