package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPSearchOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback

/**
 * 一键已读/全部已读的搜索回调。
 *
 * 搜索到未读 UID 后，调用 IMAP storeFlags 操作为这些 UID 添加已读标记，
 * 成功后若该文件夹是收件箱则刷新列表以清除未读状态。失败静默忽略（不给用户打断式提示）。
 *
 * @param searchOperation 未读 UID 搜索结果
 * @param viewModel MailList 视图模型
 * @param folderPath 当前文件夹路径
 */
class MarkAllReadSearchCallback(
    private val searchOperation: IMAPSearchOperation,
    private val viewModel: MailListViewModel,
    private val folderPath: String
) : OperationCallback {

    // 搜索成功，将未读邮件标记为已读
    override fun succeeded() {
        val uids = searchOperation.uids()
        // With nothing unread, the list is refreshed at once for any folder, while the store path
        // below refreshes only for the inbox.
        if (uids == null || uids.count() == 0) {
            // 没有未读邮件，直接刷新列表
            viewModel.refreshMailbox()
            return
        }
        // 对所有未读 UID 添加已读标记
        viewModel.markAllReadOperation = viewModel.sessionManager.mailListImapSession.storeFlagsByUIDOperation(
            folderPath,
            uids,
            0,
            1,
            arrayListOf()
        )
        viewModel.markAllReadOperation?.start(object : OperationCallback {
            // 标记已读成功，若是收件箱则刷新列表
            override fun succeeded() {
                // After a successful store, folders other than the inbox are not refreshed.
                if (folderPath == viewModel.sessionManager.inboxFolderPath) {
                    viewModel.refreshMailbox()
                }
            }

            // 失败静默忽略，不打扰用户
            override fun failed(exception: MailException?) = Unit
        })
    }

    // 搜索失败，静默忽略
    override fun failed(exception: MailException?) = Unit
}
