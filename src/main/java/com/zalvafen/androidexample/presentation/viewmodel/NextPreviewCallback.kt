/*
 * Handles the parsed-content fetch for one message in the preview queue. After success or failure
 * it clears the in-flight operation if it is still this one, then calls loadNextPreview, so
 * previews are fetched one after another. On a current-generation success it logs three body
 * renderings and sets the parsed header on the row's message. It then derives the preview, HTML
 * and plain-text bodies, passes the header and text to MDN handling, and extracts attachments.
 * Finally it updates the matching starred rows and list rows, writes the full content to the cache
 * and publishes.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.IMAPFetchParsedContentOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer

/**
 * IMAP 邮件摘要预读回调
 */
internal class NextPreviewCallback(
    private val request: PreviewRequest,
    private val viewModel: MailListViewModel,
    private val operation: IMAPFetchParsedContentOperation
) : OperationCallback {
    override fun succeeded() {
        Log.i(
            "MailListViewModel",
            "正文session请求成功: uid=${request.uid}, folder=${request.folderPath}"
        )
        // For a stale generation no state is touched, but the chain below still continues.
        if (request.generation == viewModel.requestGeneration) {
            val parser = operation.parser()
            val sessionPlainTextBodyRendering = MailBodyRenderer.renderPlainTextBody(parser)
            val sessionPlainTextRendering = parser?.plainTextRendering().orEmpty()
            val sessionHtmlBodyRendering = parser?.htmlBodyRendering().orEmpty()
            viewModel.logMailBodySession(
                uid = request.uid,
                folderPath = request.folderPath,
                fieldName = "plainTextBodyRendering",
                content = sessionPlainTextBodyRendering
            )
            viewModel.logMailBodySession(
                uid = request.uid,
                folderPath = request.folderPath,
                fieldName = "plainTextRendering",
                content = sessionPlainTextRendering
            )
            viewModel.logMailBodySession(
                uid = request.uid,
                folderPath = request.folderPath,
                fieldName = "htmlBodyRendering",
                content = sessionHtmlBodyRendering
            )
            // Rows are matched by UID together with folder path, and this match is used
            // throughout.
            parser?.header()?.let { parsedHeader ->
                viewModel.rows.firstOrNull { currentRow ->
                    currentRow.message.uid() == request.uid &&
                        currentRow.folderPath == request.folderPath
                }?.message?.setHeader(parsedHeader)
            }
            val previewText = viewModel.sanitizeMdnText(MailBodyRenderer.renderPreviewText(parser))
            // Inline resource references in the rendered HTML are replaced, and null becomes an
            // empty string at each step.
            val htmlBody = MailBodyRenderer.replaceInlineResources(
                parser,
                MailBodyRenderer.renderHtmlBody(parser).orEmpty()
            ).orEmpty()
            // The plain-text body is the renderPlainTextBody result, not the parser's
            // plainTextRendering.
            val plainTextBody = sessionPlainTextBodyRendering
            Log.d(
                "MailListViewModel",
                "邮件列表正文: uid=${request.uid}, folder=${request.folderPath}, preview=$previewText, plainTextBody=$plainTextBody"
            )
            viewModel.processMdnNotification(parser?.header(), plainTextBody)
            // This provider flag chooses the attachment source. The other providers read
            // attachments from the parsed MIME main part.
            val attachmentMetadataItems = if (viewModel.sessionManager.activeProvider.usesWMailAttachmentHeader) {
                // WMail 走自定义头部列表
                MailBodyRenderer.extractRemoteAttachmentMetadata(parser?.header())
            } else {
                MailBodyRenderer.extractAttachmentMetadata(parser?.mainPart())
            }
            // Rows keep only file names, while the cache receives the full metadata.
            val attachmentNames = attachmentMetadataItems.map { currentAttachment ->
                currentAttachment.fileName
            }
            // starredRows is updated in place by index, whereas rows is replaced by a new list
            // below.
            for (index in viewModel.starredRows.indices) {
                val currentRow = viewModel.starredRows[index]
                if (currentRow.message.uid() == request.uid &&
                    currentRow.folderPath == request.folderPath
                ) {
                    val bodyAvailable = MailBodyRenderer.hasVisibleBody(
                        htmlBody = htmlBody,
                        plainTextBody = plainTextBody
                    )
                    // ifEmpty keeps earlier names when parsing finds none. For example, a row with
                    // ["a.pdf"] and no parsed attachments keeps ["a.pdf"].
                    viewModel.starredRows[index] = currentRow.copy(
                        preview = previewText,
                        attachments = attachmentNames.ifEmpty { currentRow.attachments },
                        hasBody = bodyAvailable
                    )
                }
            }
            viewModel.rows = viewModel.rows.map { currentRow ->
                if (currentRow.message.uid() == request.uid &&
                    currentRow.folderPath == request.folderPath
                ) {
                    val bodyAvailable = MailBodyRenderer.hasVisibleBody(
                        htmlBody = htmlBody,
                        plainTextBody = plainTextBody
                    )
                    currentRow.copy(
                        preview = previewText,
                        attachments = attachmentNames.ifEmpty { currentRow.attachments },
                        hasBody = bodyAvailable
                    )
                } else {
                    currentRow
                }
            }
            // The cache is written from the updated row, so the cached preview matches what the
            // list shows.
            viewModel.rows.firstOrNull { currentRow ->
                currentRow.message.uid() == request.uid &&
                    currentRow.folderPath == request.folderPath
            }?.let { currentRow ->
                viewModel.logMailListRow(currentRow, "列表正文解析完成")
                viewModel.cacheStore.updateFullContent(
                    accountKey = viewModel.cacheAccountKey(),
                    folderPath = request.folderPath,
                    message = currentRow.message,
                    htmlBody = htmlBody,
                    plainTextBody = plainTextBody,
                    preview = currentRow.preview,
                    attachments = attachmentMetadataItems
                )
            }
            viewModel.publish()
        }
        // This is an identity check, so a newer preview operation already stored in
        // previewOperation is not cleared.
        if (viewModel.previewOperation === operation) {
            viewModel.previewOperation = null
        }
        viewModel.loadNextPreview()
    }

    /**
     * On failure the rows stay unchanged, and the queue moves on so that one failed message does
     * not stop the rest.
     */
    override fun failed(error: MailException?) {
        Log.e(
            "MailListViewModel",
            "正文session请求失败: uid=${request.uid}, folder=${request.folderPath}, error=${error?.message.orEmpty()}"
        )
        if (viewModel.previewOperation === operation) {
            viewModel.previewOperation = null
        }
        viewModel.loadNextPreview()
    }
}
