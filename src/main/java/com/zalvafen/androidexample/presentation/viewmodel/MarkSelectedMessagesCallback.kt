package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IndexSet
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager

/**
 * 批量标记邮件状态的递归回调。
 *
 * 这是一个递归回调：每处理完一个文件夹的一组消息后，调用 [processNext]
 * 来处理下一个文件夹。这样做的目的是 zalvafen 的操作是异步的，
 * 无法用 for 循环一次性处理，必须通过递归链式调用来保证多文件夹的顺序执行。
 *
 * 执行流程：
 * 1. 更新内存中所有选中消息的 Flags（设置或清除）
 * 2. 同步更新本地数据库缓存（星标 → updateStarred，其他 → markAsRead/markAsUnread）
 * 3. 调用 processNext() 继续处理下一个文件夹
 *
 * @param rows 当前文件夹内的选中邮件行
 * @param enabled true = 添加标记(已星标/已读), false = 移除标记(取消星标/标记未读)
 * @param flag 要修改的标记位
 * @param viewModel MailList 视图模型引用
 * @param folderPath 当前文件夹路径
 * @param groups 剩余的文件夹分组迭代器
 * @param onCompleted 全部完成后的最终回调
 */
class MarkSelectedMessagesCallback(
    private val rows: List<MailListRow>,
    private val enabled: Boolean,
    private val flag: Int,
    private val viewModel: MailListViewModel,
    private val folderPath: String,
    private val groups: Iterator<Map.Entry<String, List<MailListRow>>>,
    private val onCompleted: (Boolean) -> Unit
) : OperationCallback {

    // ===== 标记成功，更新本地状态并处理下一个文件夹 =====
    override fun succeeded() {
        // This runs only after the store succeeded, so local flags change only once the server has
        // accepted the change.
        rows.forEach { row ->
            // 更新内存中 IMAPMessage 的 flags
            val updated = if (enabled) row.message.flags() or flag else row.message.flags() and flag.inv()
            // Every flag other than 4 is written to the cache as read or unread.
            row.message.setFlags(updated)
            // Both values are set so they stay equal after the change.
            row.message.setOriginalFlags(updated)

            // 同步更新本地数据库缓存，避免下次加载被覆盖
            when (flag) {
                // 星标标记：更新缓存中的 isStarred 字段
                4 -> viewModel.cacheStore.updateStarred(
                    viewModel.cacheAccountKey(),
                    folderPath,
                    row.message.uid(),
                    enabled
                )
                // 其他标记：启用时标记为已读，禁用时标记为未读
                else -> if (enabled) viewModel.cacheStore.markAsRead(
                    viewModel.cacheAccountKey(),
                    folderPath,
                    row.message.uid()
                ) else viewModel.cacheStore.markAsUnread(viewModel.cacheAccountKey(), folderPath, row.message.uid())
            }
        }
        // 递归处理下一个文件夹
        processNext(groups, viewModel, onCompleted, enabled, flag)
    }

    // ===== 标记失败，终止整个操作并回报错误 =====
    override fun failed(exception: MailException?) {
        // A failure ends the chain: the remaining groups are not processed, and groups already
        // marked are not reverted.
        viewModel.publish(exception?.message ?: LanguageManager.text("mail.detail.mark_read_failed"))
        // onCompleted gets false once from here, and processNext is not called.
        onCompleted(false)
    }
}

/**
 * Marks the next folder group of [groups]; after the last one the list is republished and
 * [onCompleted] gets true.
 */
internal fun processNext(
    groups: Iterator<Map.Entry<String, List<MailListRow>>>,
    viewModel: MailListViewModel,
    onCompleted: (Boolean) -> Unit,
    enabled: Boolean,
    flag: Int
) {
    if (!groups.hasNext()) {
        viewModel.contentRevision += 1
        viewModel.publish()
        viewModel.refreshInboxUnreadCount(viewModel.requestGeneration)
        onCompleted(true)
        return
    }
    val group = groups.next()
    val operation = viewModel.sessionManager.mailListImapSession.storeFlagsByUIDOperation(
        group.key,
        IndexSet.indexSet().apply { group.value.forEach { row -> addIndex(row.message.uid()) } },
        if (enabled) 0 else 1,
        flag,
        ArrayList<String>()
    )
    if (operation == null) {
        viewModel.publish(LanguageManager.text("mail.detail.mark_read_failed"))
        onCompleted(false)
        return
    }
    operation.start(MarkSelectedMessagesCallback(group.value, enabled, flag, viewModel, group.key, groups, onCompleted))
}
