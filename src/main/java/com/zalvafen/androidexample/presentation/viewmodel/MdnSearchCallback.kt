/*
 * After a search of the sent folder for one message, adds the custom flag $MDNReceived to every
 * matched UID on the server. On success it records the flag in the cache store by normalized
 * Message-ID, updates matching rows in memory, bumps contentRevision and publishes. An empty
 * result ends quietly, and each failure only writes a warning log.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.IMAPSearchOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback

/**
 * MDN 回执标记回调：找到原邮件后给它设 $MDNReceived 标记。
 *
 * @param search UID 搜索操作
 * @param viewModel MailList 视图模型
 * @param sentFolder 发件箱路径
 * @param normalizedMessageId 规范化后的 Message-ID
 * @param originalMessageId 原始 Message-ID（日志用）
 */
class MdnSearchCallback(
    private val search: IMAPSearchOperation,
    private val viewModel: MailListViewModel,
    private val sentFolder: String,
    private val normalizedMessageId: String,
    private val originalMessageId: String
) : OperationCallback {

    override fun succeeded() {
        val uids = search.uids()
        // Null or empty results stop here with no log and no publish.
        if (uids == null || uids.count() == 0) {
            return
        }

        // 给原邮件设 $MDNReceived 标记
        viewModel.sessionManager.mailListImapSession.storeFlagsByUIDOperation(
            sentFolder, uids, 0, 0, arrayListOf("\$MDNReceived")
        )?.start(object : OperationCallback {
            // This runs only after the server accepted the flag, so cache and rows follow the
            // server state.
            override fun succeeded() {
                // 同步更新本地数据库缓存
                viewModel.cacheStore.addCustomFlagByMessageId(viewModel.cacheAccountKey(), sentFolder, normalizedMessageId, "\$MDNReceived")

                // 更新当前 rows
                viewModel.rows = viewModel.rows.map { row ->
                    if (row.folderPath == sentFolder) {
                        // A missing header or Message-ID becomes "", and it is normalized before
                        // comparing.
                        val rowMessageId = row.message.header()?.messageID()?.orEmpty().orEmpty()
                        if (viewModel.normalizeMessageId(rowMessageId) == normalizedMessageId) {
                            // distinct keeps the flag from appearing twice when a row already has
                            // it.
                            row.message.setCustomFlags(((row.message.customFlags() ?: emptyList()) + "\$MDNReceived").distinct())
                        }
                    }
                    // Every row is returned as the same object; only matched messages are changed
                    // in place.
                    row
                }
                // The revision is bumped even when no row matched.
                viewModel.contentRevision++
                viewModel.publish()
            }

            // On failure the cache and rows are left unchanged.
            override fun failed(exception: MailException?) {
                Log.w("MailListViewModel", "MDNReceived 标记写入失败: originalMessageId=$normalizedMessageId, error=${exception?.message.orEmpty()}")
            }
        })
    }

    override fun failed(exception: MailException?) {
        Log.w("MailListViewModel", "MDN 回执查询发件箱失败: originalMessageId=$originalMessageId, error=${exception?.message.orEmpty()}")
    }
}
