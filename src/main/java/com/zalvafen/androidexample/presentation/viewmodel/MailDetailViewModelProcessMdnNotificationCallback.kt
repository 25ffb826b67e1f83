/*
 * Flags messages found by a UID search in the sent folder with $MDNReceived. A store-flags
 * operation writes the flag on the server. Only after that succeeds are the local cache and the
 * view model updated, and the success is logged. Failures of the search or the store are ignored
 * and change nothing.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.IMAPSearchOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback

/**
 * 发件箱页补齐回执标记。
 *
 */
internal class MailDetailViewModelProcessMdnNotificationCallback(
    private val searchOperation: IMAPSearchOperation,
    private val viewModel: MailDetailViewModel,
    private val sentFolderPath: String,
    private val normalizedMessageId: String
) : OperationCallback {
    /**
     * 为搜索到的发件箱原邮件写入 MDNReceived 标记。
     *
     */
    override fun succeeded() {
            // A null or empty result means no matching message is in the sent folder, so nothing
            // is flagged.
            val matchedUids = searchOperation.uids()
            if (matchedUids == null || matchedUids.count() == 0) return

            // The flag list goes to the server together with the matched UIDs; if the session
            // returns no operation, flagging stops without any notice.
            val storeOperation = viewModel.sessionManager.imapSession
                .storeFlagsByUIDOperation(
                    sentFolderPath,
                    matchedUids,
                    0,
                    0,
                    arrayListOf("\$MDNReceived")
                ) ?: return
            // The inner callback keeps matchedUids so the log line can report how many messages
            // were flagged.
            storeOperation.start(object : OperationCallback {
                override fun succeeded() {
                    // The cache entry is keyed by account, sent folder path and normalized message
                    // id, not by UID.
                    viewModel.cacheStore.addCustomFlagByMessageId(
                        viewModel.cacheAccountKey(),
                        sentFolderPath,
                        normalizedMessageId,
                        "\$MDNReceived"
                    )
                    // The message id is published so the list marks the original in its rows too.
                    viewModel.publish(readReceiptReceivedMessageId = normalizedMessageId)
                    Log.i(
                        "MailDetailViewModel",
                        "MDNReceived 标记写入成功: originalMessageId=$normalizedMessageId, count=${matchedUids.count()}"
                    )
                }

                /**
                 * 标记写入失败时忽略。
                 *
                 * @param exception MailCore 邮件内容错误。
                 */
                override fun failed(exception: MailException?) { /* 忽略 */ }
            })
    }

    /**
     * 搜索失败时忽略。
     *
     * @param exception MailCore 邮件内容错误。
     */
    override fun failed(exception: MailException?) { /* 忽略 */ }
}
