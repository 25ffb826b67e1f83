/*
 * Maps attachments to local files under the app's external files directory, with one directory per
 * message UID and part id. These files are used to tell which attachments are already downloaded.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import java.io.File

/**
 * 清理远端附件文件名中不适合直接作为本地文件名的路径分隔符。
 *
 */
internal fun String.sanitizeAttachmentName(): String =
    replace('\\', '_').replace('/', '_').replace("..", "_").trim().ifBlank { "attachment" }

/**
 * 从本地下载目录中恢复附件已下载状态。
 *
 */
internal fun findDownloadedAttachmentIds(messageUid: Long, attachments: List<MailAttachmentMetadata>): Set<String> =
    attachments.mapNotNull { attachment ->
        val directory = attachmentDownloadDirectory(messageUid, attachment.partId) ?: return@mapNotNull null
        // An attachment counts as downloaded only if its directory exists and holds a regular file
        // with the sanitized name; "../a.pdf" becomes ".._a.pdf" and then "__a.pdf".
        attachment.partId.takeIf { File(directory, attachment.fileName.sanitizeAttachmentName()).isFile }
    }.toSet()

/**
 * 返回邮件附件按邮件和服务端 part 号隔离的本地目录。
 *
 * @param uid 当前邮件 MailCore UID。
 * @param partId MailCore 服务端附件 part 号。
 * @param createIfMissing 目录不存在时是否创建。
 * @return 附件本地缓存目录，外部存储不可用或目录不存在且未创建时返回 null。
 */
internal fun attachmentDownloadDirectory(
    uid: Long,
    partId: String,
    createIfMissing: Boolean = false
): File? =
    MyApplication.instance.getExternalFilesDir(null)?.let { root ->
        File(root, "downloads/${uid}_part_$partId").takeIf {
            // An existing directory is returned as it is. A missing one is returned only when
            // createIfMissing is true and mkdirs succeeds; otherwise the result is null. For
            // example, uid 42 and part 1.2 give downloads/42_part_1.2.
            it.isDirectory || (createIfMissing && it.mkdirs())
        }
    }
