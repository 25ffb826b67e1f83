/*
 * Writes the bytes fetched by an IMAP content operation into a local attachment file and reports
 * the outcome to the view model. The bytes go to a hidden ".part" file first, which is then
 * renamed to the target. Every path ends in finishAttachmentDownload: the file on success, and
 * null on missing data, a write error or a fetch failure.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPFetchContentOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import java.io.File
import java.io.FileOutputStream

/**
 * 回调收到二进制附件内容时继续把字节写入本地文件。
 *
 */
class MailDetailViewModelAttachmentDownloadCallback(
    private val operation: IMAPFetchContentOperation,
    private val viewModel: MailDetailViewModel,
    private val uid: Long,
    private val attachment: MailAttachmentMetadata,
    private val directory: File,
    private val target: File
) : OperationCallback {
    /**
     * 回调收到二进制附件内容时继续把字节写入本地文件。
     *
     */
    override fun succeeded() {
            val data = operation.data()
            // No bytes means there is nothing to save, so the download ends without a file.
            if (data == null) {
                viewModel.finishAttachmentDownload(uid, attachment.partId, null)
                return
            }
            // For a target named report.pdf, the bytes land in .report.pdf.part in the same
            // directory, so a half-written file never carries the final name.
            val temporary = File(directory, ".${target.name}.part")
            runCatching {
                FileOutputStream(temporary).use { it.write(data) }
                // Any old copy is removed first so the rename can put the new file under the
                // target name.
                if (target.exists()) {
                    target.delete()
                }
                // renameTo returns false instead of throwing, so check turns a failed rename into
                // a failure handled below.
                check(temporary.renameTo(target))
            }.onSuccess {
                viewModel.finishAttachmentDownload(uid, attachment.partId, target)
            }.onFailure {
                // The partial file is deleted so a failed write leaves nothing behind in the
                // attachment directory.
                temporary.delete()
                viewModel.finishAttachmentDownload(uid, attachment.partId, null)
            }
    }

    /**
     * 附件内容获取失败时结束下载，不返回本地文件。
     *
     * @param exception MailCore 附件下载内容错误。
     */
    override fun failed(exception: MailException?) {
            viewModel.finishAttachmentDownload(uid, attachment.partId, null)
    }
}
