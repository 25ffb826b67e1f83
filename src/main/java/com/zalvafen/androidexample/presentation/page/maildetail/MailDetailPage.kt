/*
 * Builds the mail detail screen in Compose: a top bar, a scrolling area with the header,
 * read-receipt prompt, an error, empty or body state and the attachments, a loading veil on top,
 * and an action bar at the bottom. MailDetailPage keeps only the sheet-visibility flags and the
 * chosen move target as local state. All mail data comes in through MailDetailUiState and the
 * message, and every user decision leaves through a callback. Drafts pass through
 * hasVisibleMailBody before their body is shown. MailDetailWebView loads the HTML into a WebView
 * and sizes itself from a content height that its MailDetailWebViewClient writes into shared
 * Compose state. The sheets chain together: More opens Move, Move opens Create-folder, and
 * confirming Create-folder returns to Move.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import android.graphics.Color as AndroidColor
import android.webkit.WebView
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalvafen.IMAPMessage
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationBottomSheet
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem

/**
 * Loaded when html is null, so the tag comparison always has a string and the view is reset to an
 * empty page instead of keeping the previous message.
 */
private const val EMPTY_DOCUMENT_HTML = "<!doctype html><html><body></body></html>"

@Composable
fun MailDetailPage(
    state: MailDetailUiState,
    message: IMAPMessage?,
    onBack: () -> Unit,
    canNavigatePrevious: Boolean = false,
    canNavigateNext: Boolean = false,
    onNavigatePrevious: () -> Unit = {},
    onNavigateNext: () -> Unit = {},
    onReply: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
    onMore: () -> Unit,
    onToggleStarred: () -> Unit = {},
    folders: List<MailFolderItem> = emptyList(),
    currentFolderPath: String = "",
    onMoveMail: (String) -> Unit = {},
    onCreateFolder: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    onToggleRead: () -> Unit = {},
    onReplyAll: () -> Unit = {},
    onRecall: () -> Unit = {},
    onEditDraft: () -> Unit = {},
    isStarredFolder: Boolean = false,
    onReadReceiptDecision: (Boolean) -> Unit = {},
    onAttachmentDownload: (MailAttachmentMetadata) -> Unit = {},
    onSaveAllAttachments: () -> Unit = {},
    onRetry: () -> Unit = {}
) {
    // These flags use remember, not rememberSaveable, so an open sheet closes if the activity is
    // recreated.
    var deleteSheetVisible by remember { mutableStateOf(false) }
    var recallDialogVisible by remember { mutableStateOf(false) }
    var moreSheetVisible by remember { mutableStateOf(false) }
    var moveFolderSheetVisible by remember { mutableStateOf(false) }
    var createFolderSheetVisible by remember { mutableStateOf(false) }
    // Seeded from currentFolderPath only on first composition. Later changes to that parameter do
    // not reach it, which is why onMoveFolder resets it each time before opening the move sheet.
    var selectedMoveFolderPath by remember { mutableStateOf(currentFolderPath) }
    // A starred view is signalled by either the caller's flag or the UI state, and both feed the
    // same folder-type resolution.
    val currentFolderType = resolveMailDetailFolderType(
        currentFolderPath = currentFolderPath,
        folders = folders,
        isStarredFolder = isStarredFolder || state.isInStarredFolder
    )
    // Trash and Junk switch only the confirmation wording to permanent delete. The action itself
    // is still the same onDelete callback.
    val deleteIsPermanent = currentFolderType == MailDetailFolderType.Trash ||
        currentFolderType == MailDetailFolderType.Junk
    // Recomputed on every recomposition. It both enables the recall entry in the More sheet and
    // guards the recall dialog below.
    val canRecallSentMessage = canRecallSentMail(message, currentFolderType)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MailDetailTopBar(
            onBack = onBack,
            canNavigatePrevious = canNavigatePrevious,
            canNavigateNext = canNavigateNext,
            onNavigatePrevious = onNavigatePrevious,
            onNavigateNext = onNavigateNext
        )

        // weight(1f) gives this box all the height left between the top bar and the action bar, so
        // the action bar stays pinned at the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The WebView sits inside this scroll with its own scrolling turned off, so the
            // header, body and attachments scroll as one page.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (message != null) {
                    MailDetailHeader(
                        message = message,
                        starredOverride = state.isStarred
                    )
                }
                // This first extras block gets an empty attachment list and shows only the
                // read-receipt prompt above the body. The second block, below the body, shows
                // attachments with the prompt forced off.
                if (state.selectedMessageUid != null) {
                    MailDetailExtras(
                        attachments = emptyList(),
                        showReadReceiptPrompt = state.showReadReceiptPrompt,
                        onReadReceiptDecision = onReadReceiptDecision,
                        readReceiptProcessing = state.readReceiptProcessing,
                        downloadedAttachmentIds = state.downloadedAttachmentIds,
                        downloadingAttachmentIds = state.downloadingAttachmentIds,
                        onAttachmentDownload = onAttachmentDownload,
                        onSaveAllAttachments = onSaveAllAttachments
                    )
                }
                when {
                    // when takes the first true branch, so an error hides both the empty state and
                    // the body. With an error and a selected message, the extras above and below
                    // still render around the error text and retry button.
                    state.errorMessage != null -> {
                        Text(
                            text = state.errorMessage.orEmpty(),
                            modifier = Modifier.padding(24.dp),
                            color = colorResource(R.color.c_e14745),
                            fontSize = 14.sp
                        )
                        TextButton(onClick = onRetry, modifier = Modifier.padding(horizontal = 12.dp)) {
                            Text(text = LanguageManager.text("common.retry"))
                        }
                    }
                    // Shows the empty illustration in a fixed 240dp box when no message is
                    // selected, even if a header was drawn from a non-null message.
                    state.selectedMessageUid == null -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(240.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                AssetImage(
                                    imageName = "empty_data.png",
                                    contentDescription = LanguageManager.text("mail.home.empty_detail"),
                                    modifier = Modifier.size(120.dp)
                                )
                                Text(
                                    text = LanguageManager.text("mail.home.empty_detail"),
                                    modifier = Modifier.padding(top = 16.dp),
                                    color = colorResource(R.color.c_6b7280),
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                    // Outside Drafts any non-null html is shown. In Drafts, an empty draft such as
                    // "<p>&nbsp;</p>" fails hasVisibleMailBody, so no blank web area appears. If
                    // no branch matches, nothing is drawn here.
                    state.documentHtml != null &&
                        (currentFolderType != MailDetailFolderType.Drafts ||
                            hasVisibleMailBody(state.documentHtml)) -> {
                        MailDetailWebView(
                            html = state.documentHtml,
                            attachments = state.attachments,
                            onAttachmentDownload = onAttachmentDownload,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                        )
                    }
                }
                if (state.selectedMessageUid != null) {
                    MailDetailExtras(
                        attachments = state.attachments,
                        showReadReceiptPrompt = false,
                        onReadReceiptDecision = onReadReceiptDecision,
                        readReceiptProcessing = false,
                        downloadedAttachmentIds = state.downloadedAttachmentIds,
                        downloadingAttachmentIds = state.downloadingAttachmentIds,
                        onAttachmentDownload = onAttachmentDownload,
                        onSaveAllAttachments = onSaveAllAttachments
                    )
                }
            }
            // Drawn after the scroll column in the same Box, so it covers the content with a white
            // veil at 0.86 alpha instead of replacing it.
            if (state.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.86f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = colorResource(R.color.c_2563eb))
                }
            }
        }

        // The action bar appears only while a message is selected. Delete is disabled while a
        // delete is in progress.
        if (state.selectedMessageUid != null) {
            // Delete and More only open local sheets. Forward, Reply and Edit draft go straight to
            // the caller.
            MailDetailActionBar(
                deleteEnabled = !state.isDeleting,
                onDelete = {
                    deleteSheetVisible = true
                },
                onForward = onForward,
                onReply = onReply,
                onMore = {
                    moreSheetVisible = true
                },
                folderType = currentFolderType,
                onEditDraft = onEditDraft
            )
        }
    }

    // Sheets are drawn outside the Column. Every confirm handler hides its own sheet before
    // calling out, so a recomposition triggered by the callback never shows the sheet again.
    if (deleteSheetVisible) {
        ActionConfirmationBottomSheet(
            title = LanguageManager.text(
                if (deleteIsPermanent) "mail.detail.permanent_delete" else "common.delete"
            ),
            message = LanguageManager.text(
                if (deleteIsPermanent) "mail.detail.permanent_delete_confirm" else "mail.detail.delete_confirm"
            ),
            onDismiss = { deleteSheetVisible = false },
            onContinue = {
                deleteSheetVisible = false
                onDelete()
            }
        )
    }

    if (moreSheetVisible) {
        // Bits set in either the current or the original flags count, and a non-null isStarred or
        // isRead in the state overrides them. For example, flags 1 and originalFlags 4 give 5,
        // which reads as both starred and read.
        val flags = (message?.flags() ?: 0) or (message?.originalFlags() ?: 0)
        MailDetailMoreBottomSheet(
            // Bit 4 marks the message as flagged (starred).
            starred = state.isStarred ?: ((flags and 4) != 0),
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
            // Bit 1 marks the message as seen (read).
            read = state.isRead ?: ((flags and 1) != 0),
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
                if (canRecallSentMessage) {
                    // Repeats the canRecall check, so the dialog opens only for a message that
                    // passes canRecallSentMail, even if the sheet invokes onRecall anyway.
                    recallDialogVisible = true
                }
            },
            onEditDraft = {
                moreSheetVisible = false
                onEditDraft()
            },
            canRecall = canRecallSentMessage
        )
    }

    // Closing happens before onRecall, so dismissing and confirming both leave the dialog hidden.
    if (recallDialogVisible) {
        MailDetailRecallConfirmation(
            onDismiss = { recallDialogVisible = false },
            onConfirm = {
                recallDialogVisible = false
                onRecall()
            }
        )
    }

    // The selection lives here rather than inside the sheet, so a folder picked before going to
    // Create-folder is still selected on return.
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
                val targetFolderPath = selectedMoveFolderPath.takeIf { it.isNotBlank() }
                if (targetFolderPath != null) {
                    // A blank selection keeps the sheet open and skips onMoveMail, for example
                    // when currentFolderPath is "" and the user has picked nothing.
                    moveFolderSheetVisible = false
                    onMoveMail(targetFolderPath)
                }
            },
            currentFolderPath = currentFolderPath
        )
    }

    // On confirm the move sheet is reopened before onCreateFolder runs, which puts the user back
    // on the folder list.
    if (createFolderSheetVisible) {
        MailDetailCreateFolderBottomSheet(
            onDismiss = { createFolderSheetVisible = false },
            onConfirm = { folderName ->
                createFolderSheetVisible = false
                moveFolderSheetVisible = true
                onCreateFolder(folderName)
            }
        )
    }
}

/**
 * Reports whether HTML has anything worth rendering: readable text that is not a header artifact,
 * or an embedded media element. Null and blank input return false at once.
 */
fun hasVisibleMailBody(html: String?): Boolean {
    if (html.isNullOrBlank()) {
        return false
    }

    // (?is) makes the match case-insensitive and lets the dot cross newlines. The \1 backreference
    // requires the matching closing tag, and the lazy .*? stops at the first one, so the contents
    // of head, script and style never count as text.
    val textWithoutScripts = html
        .replace(Regex("(?is)<(head|script|style)[^>]*>.*?</\\1>"), "")
    // All remaining tags and non-breaking-space entities are dropped, so "<p>&nbsp;</p>" leaves ""
    // and counts as no body.
    val textOnly = textWithoutScripts
        .replace(Regex("(?is)<[^>]+>"), "")
        .replace("&nbsp;", "", ignoreCase = true)
        .replace("&#160;", "", ignoreCase = true)
        .trim()
    // Text counts only when MailBodyRenderer does not classify it as a header artifact. Media is
    // searched in the full html, so "<img src=a>" returns true even though its text is empty.
    return (textOnly.isNotBlank() && !MailBodyRenderer.isMailHeaderArtifact(textOnly)) ||
        Regex("(?is)<(img|video|audio|object|iframe|svg)\\b").containsMatchIn(html)
}

/**
 * Renders message HTML in a WebView whose height follows the content height reported by its
 * client, so the outer Compose scroll does all the scrolling. The view is created once. Later html
 * changes reload it only when the text differs from the last loaded document.
 */
@Composable
fun MailDetailWebView(
    html: String?,
    attachments: List<MailAttachmentMetadata> = emptyList(),
    onAttachmentDownload: (MailAttachmentMetadata) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // rememberUpdatedState lets the client, built once in factory, read the latest attachments and
    // download callback without recreating the WebView.
    val currentAttachments = rememberUpdatedState(attachments)
    val currentOnAttachmentDownload = rememberUpdatedState(onAttachmentDownload)
    // The client writes the measured content height here, and each write recomposes and resizes
    // the view. The value never drops below 1 px, so the view never collapses to zero height.
    val contentHeightPx = remember { mutableIntStateOf(1) }
    val density = LocalDensity.current
    // Converts pixels using the current density. For example, 900 px at density 3 becomes 300.dp.
    val webViewHeight = with(density) {
        contentHeightPx.intValue.coerceAtLeast(1).toDp()
    }

    AndroidView(
        modifier = modifier.height(webViewHeight),
        factory = {
            MailDetailContentWebView(context).apply {
                // JavaScript and file or content access are off. Wide viewport with overview mode
                // scales wide mail layouts down to the view's width. Pinch zoom stays on, but the
                // zoom buttons are hidden.
                setBackgroundColor(AndroidColor.WHITE)
                settings.defaultTextEncodingName = "utf-8"
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // Internal scrollbars, overscroll and nested scrolling are off so that touch
                // scrolling is left to the enclosing Compose column.
                isVerticalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                isNestedScrollingEnabled = false
                // The client gets the height state and the updated-state holders, so it can resize
                // the view and open attachments with current data.
                webViewClient = MailDetailWebViewClient(
                    contentHeightPxDelegate = contentHeightPx,
                    currentAttachments = currentAttachments,
                    currentOnAttachmentDownload = currentOnAttachmentDownload,
                    context = context
                )
            }
        },
        onRelease = { webView ->
            webView.clearContentHeightUpdates()
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        },
        update = { webView ->
            val nextHtml = html ?: EMPTY_DOCUMENT_HTML
            if (webView.tag != nextHtml) {
                // The height is reset before the new load so the previous message's height does
                // not linger while the next one lays out.
                contentHeightPx.intValue = 1
                // The returned base URL is what the WebView resolves relative links and resources
                // against in the loaded document.
                val baseUrl = webView.prepareDocument()
                // The tag stores the last loaded html, so recompositions with the same text do not
                // trigger a reload.
                webView.tag = nextHtml
                webView.loadDataWithBaseURL(baseUrl, nextHtml, "text/html", "UTF-8", null)
            }
        }
    )
}
