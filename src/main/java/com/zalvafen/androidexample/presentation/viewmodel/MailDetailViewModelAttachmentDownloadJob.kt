/*
 * Waits for a download task in DownloadComponent's manager to reach a terminal state, then clears
 * its task id and hands the result back to the view model.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.download.DownloadComponent
import com.zalvafen.androidexample.data.download.DownloadTaskState
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import java.io.File
import kotlinx.coroutines.flow.first

internal class MailDetailViewModelAttachmentDownloadJob(
    private val taskId: String,
    private val viewModel: MailDetailViewModel,
    private val attachment: MailAttachmentMetadata,
    private val uid: Long,
    private val target: File
) {
    /**
     * 等待下载任务进入终态，成功且文件存在时返回目标文件，否则返回 null。
     */
    suspend fun run() {
            // first suspends until the observed task is SUCCEEDED, FAILED or CANCELLED; a null
            // item has a null state, which is not in the set, so waiting continues.
            val task = DownloadComponent.manager.observe(taskId).first { item ->
                item?.state in setOf(
                    DownloadTaskState.SUCCEEDED,
                    DownloadTaskState.FAILED,
                    DownloadTaskState.CANCELLED
                )
            }
            // The part's task id is dropped before finishing, so the part no longer maps to a
            // remote task.
            viewModel.remoteAttachmentTaskIds.remove(attachment.partId)
            // The target is passed only when the task succeeded and the file exists on disk;
            // otherwise null is passed.
            viewModel.finishAttachmentDownload(uid, attachment.partId, target.takeIf { task?.state == DownloadTaskState.SUCCEEDED && it.isFile })
    }
}
