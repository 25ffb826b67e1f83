/*
 * Handles one step of a chain that walks the starred folders: after an IMAP search in one folder,
 * it fetches the matched messages, turns each into a MailListRow merged into
 * viewModel.starredRows, saves it through cacheStore, queues preview requests and then calls
 * viewModel.loadNextStarredFolder. The generation passed in ties every step to the request that
 * started it. A mismatch on either success path stops the chain right there. An empty search, a
 * failed search or a failed fetch each pass the same generation on to the next folder instead.
 * viewModel.fetchOperation is shared state that the outer step overwrites with each new fetch.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPSearchOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer

/**
 * 加载单个星标文件夹搜索结果的回调。
 *
 * 执行流程：
 * 1. 获取搜索到的 UID 列表，若为空则直接跳到下一文件夹
 * 2. 拉取对应 UID 的完整消息
 * 3. 将消息作为 [MailListRow] 添加到 starredRows（去重）
 * 4. 保存到数据库缓存
 * 5. 继续处理下一个星标文件夹
 *
 * @param generation 请求代次，与 [MailListViewModel.requestGeneration] 比较，不一致则忽略
 * @param viewModel MailList 视图模型引用
 * @param search IMAP 搜索操作，包含匹配的 UID
 * @param folderPath 本次处理的文件夹路径
 */
class LoadNextStarredFolderCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val search: IMAPSearchOperation,
    private val folderPath: String
) : OperationCallback {

    // ===== 搜索成功 =====

    override fun succeeded() {
        // 请求已过期（用户切换了文件夹/搜索），跳过
        if (generation != viewModel.requestGeneration) return
        // A null UID set is handled the same as an empty one.
        val uids = search.uids()
        // 该文件夹没有符合条件的消息，跳过继续下一个
        if (uids == null || uids.count() == 0) {
            // The chain advances with no fetch, so a folder with no matches costs one search and
            // nothing more.
            viewModel.loadNextStarredFolder(generation)
            return
        }
        // 拉取这些 UID 的完整消息
        viewModel.fetchOperation = viewModel.sessionManager.mailListImapSession.fetchMessagesByUIDOperation(
            folderPath,
            515,
            uids
        )
        // The inner callback reads its result through this captured operation, so a later
        // assignment of viewModel.fetchOperation does not change which messages it sees.
        val fetch = viewModel.fetchOperation
        // The success path below checks the generation again, because the user can start a new
        // request while the fetch is in flight.
        fetch?.start(object : OperationCallback {
            // ===== 拉取成功，重建 MailListRow 列表 =====
            override fun succeeded() {
                // 请求已过期（用户切换了文件夹/搜索），跳过
                if (generation != viewModel.requestGeneration) return
                // A null message list becomes empty, so no rows change but previews are still
                // queued and the chain still advances.
                val messages = fetch?.messages().orEmpty()
                // Each message looks up its cache entry by account key, folder and UID, so the
                // same UID in two folders yields two separate rows.
                messages.forEach { message ->
                    // 查找已缓存的邮件以复用缓存的摘要和附件信息
                    val cached = viewModel.cacheStore.find(viewModel.cacheAccountKey(), folderPath, message.uid())
                    // 优先使用缓存文本生成预览摘要
                    val cachedText = cached?.let(viewModel::cachedPreview)
                    // 优先使用缓存附件名称，否则 WMail 邮箱从自定义头部解析
                    val attachmentNames = if (!cached?.attachmentNames.isNullOrEmpty()) cached!!.attachmentNames else if (viewModel.sessionManager.activeProvider.usesWMailAttachmentHeader) {
                        // Reached only when the cached name list is null or empty, so a cached
                        // entry holding an empty list still gets names parsed from the header.
                        MailBodyRenderer.extractRemoteAttachmentNames(message.header())
                    } else {
                        emptyList()
                    }
                    // A message with no cache entry gets preview "" and hasBody false; hasBody is
                    // true only when the cached HTML or plain body is visible.
                    val row = MailListRow(
                        message = message,
                        // 缓存有则复用，否则为空
                        preview = cachedText ?: "",
                        attachments = attachmentNames,
                        folderPath = folderPath,
                        hasBody = cached != null && MailBodyRenderer.hasVisibleBody(cached.htmlBody, cached.plainTextBody)
                    )
                    // 按文件夹和 UID 去重，用新数据覆盖旧数据
                    viewModel.starredRows.removeAll { existing ->
                        existing.folderPath == folderPath && existing.message.uid() == message.uid()
                    }
                    // Appending after the removal places a refreshed row at the end; this step
                    // does not sort starredRows.
                    viewModel.starredRows.add(row)
                    // 持久化到本地数据库
                    viewModel.cacheStore.save(
                        viewModel.cacheAccountKey(),
                        folderPath,
                        row.message,
                        row.preview,
                        attachments = if (viewModel.sessionManager.activeProvider.usesWMailAttachmentHeader) {
                            // The metadata saved is parsed fresh from the header; it is not copied
                            // from the cached attachment names used for the row.
                            MailBodyRenderer.extractRemoteAttachmentMetadata(row.message.header())
                        } else {
                            // For other providers the save always receives an empty attachment
                            // list.
                            emptyList()
                        }
                    )
                }
                // 为新加载的邮件预取正文
                viewModel.enqueuePreviewRequests(messages, generation, folderPath)
                // 继续处理下一个星标文件夹
                viewModel.loadNextStarredFolder(generation)
            }

            // 拉取失败，跳过继续下一个文件夹
            override fun failed(exception: MailException?) {
                // There is no generation check on this path, and the original generation is passed
                // on unchanged.
                viewModel.loadNextStarredFolder(generation)
            }
        })
    }

    // 搜索失败，跳过继续下一个文件夹
    override fun failed(exception: MailException?) {
        // As with a failed fetch, nothing is added for this folder and the chain moves on.
        viewModel.loadNextStarredFolder(generation)
    }
}
