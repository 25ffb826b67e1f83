package com.zalvafen.androidexample.data.mailcore

import android.util.Log
import com.zalvafen.IMAPAppendMessageOperation
import com.zalvafen.IMAPFetchFoldersOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback

/**
 * 发件箱追加管理器：维护发件箱路径识别与 APPEND 的 IMAPOperation 生命周期。
 * 依赖 MailSessionManager 持有 SentFolderPath，并提供 IMAPSession；
 * 负责持久化保存已发送邮件。
 */
object MailSentManager {

    private const val TAG = "MailSentManager"
    // 当前正在执行的文件夹查询操作，防止重复触发
    private var folderOperation: IMAPFetchFoldersOperation? = null
    // 当前正在执行的邮件追加操作，防止并发重复追加
    private var appendOperation: IMAPAppendMessageOperation? = null

    /**
     * 将一批 MIME 数据依次追加到当前服务器的发件箱。
     * 若任何一封数据为空或已有操作在执行，则直接返回 false 不触发任何操作。
     * @param dataList 待保存的 MIME 数据列表（通常每封邮件对应一份）
     * @param onCompleted 全部追加完毕后的回调，参数 true 表示全部成功
     * @return 是否已成功发起追加任务 true: 已发起, false: 数据非法或已有操作在进行
     */
    @Synchronized
    fun saveAll(dataList: List<ByteArray>, onCompleted: (Boolean) -> Unit): Boolean {
        // The busy check runs before the empty-list check, so an empty list while a save is in
        // flight still returns false. One empty element rejects the whole batch before anything is
        // appended.
        if (folderOperation != null || appendOperation != null || dataList.any { it.isEmpty() }) {
            return false
        }
        // An empty list completes at once: onCompleted(true) runs on the caller's thread, before
        // saveAll returns true.
        if (dataList.isEmpty()) {
            onCompleted(true)
            return true
        }
        saveNext(dataList, 0, onCompleted)
        return true
    }

    /**
     * 递归逐封追加邮件，上一封成功后才继续下一封，保证顺序写入。
     * @param dataList 待保存的 MIME 数据列表
     * @param index 当前正在处理的下标
     * @param onCompleted 收到所有成功或首封失败后的回调，参数 true 表示整个列表已完成
     */
    private fun saveNext(dataList: List<ByteArray>, index: Int, onCompleted: (Boolean) -> Unit) {
        // Reaching the end means every earlier append succeeded. For example, with 3 items the
        // successes at indexes 0, 1 and 2 lead to index 3, which reports true.
        if (index >= dataList.size) {
            onCompleted(true)
            return
        }
        // Only the success flag is passed on; the error text is dropped. After the first failure
        // no later items are tried, and items already appended stay in the folder.
        save(dataList[index]) { success, _ ->
            if (success) {
                saveNext(dataList, index + 1, onCompleted)
            } else {
                onCompleted(false)
            }
        }
    }

    /**
     * 追加单封邮件到发件箱。
     * 若 MailSessionManager 中尚未缓存发件箱路径，则先发起路径查询，
     * 再执行追加；若已有缓存路径则直接执行追加，避免重复查询。
     * @param data 已渲染好的 MIME 邮件数据
     * @param onResult 操作结果回调，参数为 (成功标志, 错误描述)
     */
    private fun save(data: ByteArray, onResult: (Boolean, String?) -> Unit) {
        val sessionManager = MailSessionManager.getInstance()
        val folderPath = sessionManager.sentFolderPath
        // Within a batch, normally only the first item runs LIST. Once the path is cached, later
        // items go straight to append.
        if (folderPath.isNullOrBlank()) {
            // 首次使用时通过 LIST 识别发件箱（\Sent flag）
            resolveSentFolder(data, onResult)
            return
        }
        appendSent(folderPath, data, onResult)
    }

    /**
     * 发起 IMAP LIST 操作，遍历所有文件夹找出标记为 \Sent 的路径并缓存到 sessionManager。
     * 若找到路径则继续执行追加；若未找到则通过 onResult 回调返回失败。
     * @param data 待追加的 MIME 数据，路径找到后需要
     * @param onResult 操作结果回调
     */
    private fun resolveSentFolder(data: ByteArray, onResult: (Boolean, String?) -> Unit) {
        val sessionManager = MailSessionManager.getInstance()
        val operation = sessionManager.imapSession.fetchAllFoldersOperation()
        if (operation == null) {
            finish(false, "IMAP folder operation unavailable", onResult)
            return
        }
        // While this is non-null, saveAll returns false until the LIST finishes.
        folderOperation = operation
        Log.i(TAG, "查询服务器发件箱路径")
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // 清除引用，允许后续重建操作
                folderOperation = null
                // flags 中含 SentMail 标志位(0x20) 表示该文件夹为标准发件箱
                val folderPath = operation.folders().orEmpty()
                    .firstOrNull { it.flags() and 0x20 != 0 }
                    ?.path()
                // When no folder matches, nothing is cached, so the next save runs LIST again.
                if (folderPath.isNullOrBlank()) {
                    finish(false, "SentMail folder unavailable", onResult)
                    return
                }
                // This cache lives in the session manager. Logout and every account activation
                // reset it to null.
                sessionManager.sentFolderPath = folderPath
                Log.i(TAG, "已识别服务器发件箱: path=$folderPath")
                appendSent(folderPath, data, onResult)
            }

            override fun failed(exception: MailException?) {
                folderOperation = null
                finish(false, exception?.message ?: "IMAP folder query failed", onResult)
            }
        })
    }

    /**
     * 向指定路径追加一封已发送邮件的 MIME 数据。
     * 追加成功后日志会记录服务器返回的 createdUID；失败则通过 onResult 返回错误。
     * @param folderPath 服务器上发件箱的完整路径
     * @param data 已渲染好的 MIME 邮件数据
     * @param onResult 操作结果回调，参数为 (成功标志, 错误描述)
     */
    private fun appendSent(folderPath: String, data: ByteArray, onResult: (Boolean, String?) -> Unit) {
        val operation = MailSessionManager.getInstance().imapSession
            .appendMessageOperation(folderPath, data, 0)
        if (operation == null) {
            finish(false, "IMAP append operation unavailable", onResult)
            return
        }
        appendOperation = operation
        Log.i(TAG, "追加邮件到发件箱: path=$folderPath, dataBytes=${data.size}")
        operation.start(object : OperationCallback {
            override fun succeeded() {
                appendOperation = null
                Log.i(TAG, "发件箱追加成功: path=$folderPath, uid=${operation.createdUID()}")
                finish(true, null, onResult)
            }

            override fun failed(exception: MailException?) {
                appendOperation = null
                finish(false, exception?.message ?: "IMAP append failed", onResult)
            }
        })
    }

    /**
     * 统一收尾：清理两个操作引用，在失败时记录警告日志，最后回调结果。
     * @param success 追加是否成功
     * @param error 失败时的错误描述，成功时为 null
     * @param onResult 外部回调
     */
    private fun finish(success: Boolean, error: String?, onResult: (Boolean, String?) -> Unit) {
        // Both references are cleared on every exit, including the early paths where no operation
        // was created, so the manager ends idle. Between items of a batch, both references are
        // already null.
        folderOperation = null
        appendOperation = null
        if (!success) {
            Log.w(TAG, "发件箱追加失败: error=${error ?: ""}")
        }
        onResult(success, error)
    }
}
