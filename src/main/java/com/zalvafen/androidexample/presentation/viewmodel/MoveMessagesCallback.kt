package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager

/**
 * 移动邮件到目标文件夹后的回调。
 *
 * 执行流程：
 * 1. 从本地数据库缓存中删除源文件夹下的这些邮件（移动语义：源缓存清除）
 * 2. 递归处理剩余文件夹
 * 3. 所有文件夹处理完后 → 通过 [onCompleted] 回调
 *
 * @param rows 当前文件夹内的邮件行
 * @param viewModel MailList 视图模型引用
 * @param folders 剩余的文件夹分组迭代器，用于递归处理
 * @param targetFolderPath 目标文件夹路径
 * @param onCompleted 全部完成后的最终回调
 * @param sourceFolderPath 当前（源）文件夹路径
 */
class MoveMessagesCallback(
    private val rows: List<MailListRow>,
    private val viewModel: MailListViewModel,
    private val folders: Iterator<Map.Entry<String, List<MailListRow>>>,
    private val targetFolderPath: String,
    private val onCompleted: (Boolean) -> Unit,
    private val sourceFolderPath: String
) : OperationCallback {

    // ===== 移动成功，清理源文件夹缓存后处理下一个文件夹 =====
    override fun succeeded() {
        // 从本地数据库缓存中删除源文件夹下这些邮件
        rows.forEach { row -> viewModel.cacheStore.delete(viewModel.cacheAccountKey(), sourceFolderPath, row.message.uid()) }
        // 递归处理剩余的文件夹
        viewModel.moveMessagesInFolders(folders, targetFolderPath, onCompleted)
    }

    // ===== 移动失败，终止整个操作并回报错误 =====
    override fun failed(exception: MailException?) {
        // A failure stops the chain: this group keeps its cache entries, later groups are not
        // moved, and groups already moved stay moved.
        viewModel.publish(exception?.message ?: LanguageManager.text("mail.detail.move_failed"))
        // onCompleted gets false once from here, and moveMessagesInFolders is not called again.
        onCompleted(false)
    }
}
