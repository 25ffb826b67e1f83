/*
 * Validates a batch of outgoing mail requests and sends them one at a time over SMTP, then records
 * the outcome. `send` filters the recipients, stores the queue and calls `startSmtpSend`, which
 * builds a fresh session for the request at the head of `pendingRequests` and starts an operation.
 * The operation's callback either retries once with SASLPlain or hands over to `finishSending`,
 * which either starts the next request or finishes the batch. To finish, delivered messages are
 * appended to the sent box, unsent requests are persisted, and status is posted. A non-null
 * `sendOperation` marks the manager as busy, so a new batch can start only after that final step
 * clears it.
 */
package com.zalvafen.androidexample.data.mailcore

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalvafen.Address
import com.zalvafen.AuthType
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.SMTPOperation
import com.zalvafen.SMTPSession
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.domain.model.EmailProvider
import com.zalvafen.androidexample.presentation.viewmodel.MailSendRequest

object MailSendStatusManager {
    private const val TAG = "MailSendStatus"

    /**
     * The status is posted only for batches started with `shouldPublishStatus`; null means there
     * is nothing to show.
     */
    private val mutableStatus = MutableLiveData<MailSendStatus?>()
    val status: LiveData<MailSendStatus?> = mutableStatus

    /**
     * The head of this list is the request in flight; each success drops it, so on failure the
     * list holds the failed request and everything after it.
     */
    private var pendingRequests: List<MailSendRequest> = emptyList()
    private var pendingRequest: MailSendRequest? = null
    /**
     * Grows by one per successful request, so partial progress can still be saved to the sent box
     * when a later request fails.
     */
    private var deliveredRequests: List<MailSendRequest> = emptyList()

    /**
     * This acts as the busy flag: it is cleared only inside the completion callbacks of
     * `finishSending`, after saving has finished.
     */
    private var sendOperation: SMTPOperation? = null
    private var smtpSession: SMTPSession? = null
    /**
     * This is reset for each request by `initialAuthType` and switched to SASLPlain for the single
     * authentication retry.
     */
    private var currentAuthType: Int = AuthType.AuthTypeSASLLogin
    private var shouldPublishStatus = false
    /**
     * When set, this replaces `FailedMailManager` as the place where unsent requests are
     * persisted.
     */
    private var onFailurePersisted: ((List<MailSendRequest>, String) -> Unit)? = null

    // 尝试提交一个发信请求。
    @Synchronized
    fun send(
        request: MailSendRequest,
        shouldPublishStatus: Boolean,
        onResult: (Boolean, String?) -> Unit,
    ): Boolean {
        return send(request, shouldPublishStatus, onResult, null)
    }

    @Synchronized
    fun send(
        request: MailSendRequest,
        shouldPublishStatus: Boolean,
        onResult: (Boolean, String?) -> Unit,
        onFailurePersisted: ((List<MailSendRequest>, String) -> Unit)?,
    ): Boolean {
        // Wraps the single request in a list so that every overload shares the same batch path.
        return send(listOf(request), shouldPublishStatus, onResult, onFailurePersisted)
    }

    @Synchronized
    fun send(
        requests: List<MailSendRequest>,
        shouldPublishStatus: Boolean,
        onResult: (Boolean, String?) -> Unit,
    ): Boolean {
        return send(requests, shouldPublishStatus, onResult, null)
    }

    @Synchronized
    fun send(
        requests: List<MailSendRequest>,
        shouldPublishStatus: Boolean,
        onResult: (Boolean, String?) -> Unit,
        onFailurePersisted: ((List<MailSendRequest>, String) -> Unit)?,
    ): Boolean {
        // 已经有邮件在发送，不能重复发送。
        if (sendOperation != null) {
            // Rejected calls return false without touching any state and without ever invoking
            // `onResult`.
            return false
        }

        // 没有可发送的邮件请求。
        if (requests.isEmpty()) {
            return false
        }

        // 清理空收件人和重复收件人，保存原始 MIME data。
        val validatedRequests = requests.map { request ->
            request.copy(recipients = validRecipients(request.recipients))
        }
        // For example, recipients [a@x, null, A@X] keep only a@x, so the count goes from 3 to 1
        // and removed=2 is logged.
        val recipientCountBefore = requests.sumOf { it.recipients.size }
        val recipientCountAfter = validatedRequests.sumOf { it.recipients.size }
        val removedRecipientCount = recipientCountBefore - recipientCountAfter
        if (removedRecipientCount > 0) {
            Log.w(TAG, "过滤无效 SMTP 收件人: removed=$removedRecipientCount")
        }

        // 过滤后没有收件人，不能发送。
        if (validatedRequests.any { it.recipients.isEmpty() }) {
            return false
        }

        // 服务商凭据未配置，不能发送。
        if (validatedRequests.any { !it.provider.isCredentialsConfigured }) {
            return false
        }

        // 保存待发送队列和第一封邮件，后续 SMTP 连接和发信都依赖它们。
        pendingRequests = validatedRequests
        deliveredRequests = emptyList()
        pendingRequest = pendingRequests.first()

        Log.i(
            TAG,
            "准备发送: requests=${validatedRequests.size}, recipients=${validatedRequests.sumOf { it.recipients.size }}, dataBytes=${validatedRequests.sumOf { it.data.size }}, provider=${pendingRequest?.provider?.name}"
        )

        // The starting auth type is chosen from the first request's provider; `finishSending`
        // chooses it again for each later request.
        currentAuthType = initialAuthType(pendingRequest?.provider)
        this.shouldPublishStatus = shouldPublishStatus
        this.onFailurePersisted = onFailurePersisted
        if (shouldPublishStatus) {
            mutableStatus.postValue(MailSendStatus.Sending)
        }
        // This runs while the monitor is still held, but the SMTP callbacks fire later and outside
        // the lock.
        startSmtpSend(onResult)
        return true
    }

    fun clearStatus() {
        // Clears the published status without checking whether a send is in progress.
        mutableStatus.postValue(null)
    }

    private fun startSmtpSend(onResult: (Boolean, String?) -> Unit) {
        // With no request in flight there is nothing to connect.
        val request = pendingRequest ?: return
        // Filtering again is harmless, because a list that has already been filtered passes
        // through unchanged.
        val validatedRequest = request.copy(recipients = validRecipients(request.recipients))

        // 第一步：把待发送邮件转换成 MailCore SMTP 会话需要的字段。
        // 每次连接前重新清理一次收件人，避免旧队列里带入无效地址。
        // 记录真正要使用的 SMTP 地址、端口、TLS 模式和认证方式，方便定位授权失败。
        pendingRequest = validatedRequest

        Log.i(
            TAG,
            "连接 SMTP: host=${validatedRequest.provider.smtpHost}, port=${validatedRequest.provider.smtpPort}, connectionType=${validatedRequest.provider.smtpConnectionType}, authType=$currentAuthType, oauth=${validatedRequest.provider.usesOAuthAuthentication}, from=${validatedRequest.from}, recipients=${validatedRequest.recipients}, recipientCount=${validatedRequest.recipients.size}, dataBytes=${validatedRequest.data.size}"
        )

        // A new session is built on every attempt, including the SASLPlain retry, so the new
        // `currentAuthType` takes effect.
        smtpSession = SMTPSession().apply {
            setHostname(validatedRequest.provider.smtpHost)
            setPort(validatedRequest.provider.smtpPort)
            setConnectionType(validatedRequest.provider.smtpConnectionType)
            setAuthType(currentAuthType)
            setUsername(validatedRequest.provider.emailAddress)
            // Only one credential is sent: for OAuth providers the authorization code goes in as
            // the token, otherwise as the password, and the other field is set to an empty string.
            if (validatedRequest.provider.usesOAuthAuthentication) {
                setPassword("")
                setOAuth2Token(validatedRequest.provider.authorizationCode)
            } else {
                setOAuth2Token("")
                setPassword(validatedRequest.provider.authorizationCode)
            }
        }
        // If no operation can be created, the `run` block reports failure and returns before
        // `sendOperation` is assigned.
        sendOperation = smtpSession?.sendMessageOperation(
            validatedRequest.from,
            validatedRequest.recipients,
            validatedRequest.data
        ) ?: run {
            Log.e(
                TAG,
                "创建 SMTP 发送操作失败: host=${validatedRequest.provider.smtpHost}, port=${validatedRequest.provider.smtpPort}"
            )
            finishSending(success = false, errorMessage = sendError(), onResult = onResult)
            return
        }

        sendOperation?.start(object : OperationCallback {
            override fun succeeded() {
                Log.i(TAG, "SMTP 发送成功: host=${validatedRequest.provider.smtpHost}, recipients=${validatedRequest.recipients.size}")
                deliveredRequests = deliveredRequests + validatedRequest
                finishSending(success = true, errorMessage = null, onResult = onResult)
            }

            override fun failed(err: MailException?) {
                // 第二步（可选）：如果第一种登录方式失败，用更基础的登录方式再试一次。
                if (err?.errorCode() == ErrorAuthentication && currentAuthType == AuthType.AuthTypeSASLLogin) {
                    Log.w(
                        TAG,
                        "SMTP SASLLogin 认证失败，重试 SASLPlain: code=${err.errorCode()}, message=${err.message}, host=${validatedRequest.provider.smtpHost}, port=${validatedRequest.provider.smtpPort}"
                    )
                    currentAuthType = AuthType.AuthTypeSASLPlain
                    startSmtpSend(onResult)
                    return
                }
                Log.e(
                    TAG,
                    "SMTP 发送失败: code=${err?.errorCode()}, message=${err?.message}, host=${validatedRequest.provider.smtpHost}, port=${validatedRequest.provider.smtpPort}, connectionType=${validatedRequest.provider.smtpConnectionType}, authType=$currentAuthType",
                    err
                )
                // Every failure other than the one-time retry ends the batch, and the generic
                // localized network error replaces the server's message.
                finishSending(success = false, errorMessage = sendError(), onResult = onResult)
            }
        })
    }

    // 使用字符串资源生成错误提示。
    private fun sendError(): String = LanguageManager.text("network_error")

    // 发送结束后释放 SMTP 对象，并把结果交给上层状态更新。
    private fun finishSending(success: Boolean, errorMessage: String?, onResult: (Boolean, String?) -> Unit) {
        // The session is dropped here, but `sendOperation` stays set until the final callback
        // below.
        smtpSession = null
        // With three queued requests, a success on the first drops it and the second starts; only
        // when the last request succeeds does the code fall through.
        if (success && pendingRequests.size > 1) {
            pendingRequests = pendingRequests.drop(1)
            pendingRequest = pendingRequests.first()
            currentAuthType = initialAuthType(pendingRequest?.provider)
            // 还有剩余的邮件请求，继续发送下一封邮件。
            startSmtpSend(onResult)
            return
        }
        // For example, if the second of three requests fails, the first is in `deliveredRequests`
        // and the second and third are persisted as failed.
        val failedRequests = if (success) emptyList() else pendingRequests
        val sentSuccessfully = deliveredRequests
        // Only requests marked `saveToSent` are appended to the sent box.
        val sentData = sentSuccessfully.filter { it.saveToSent }.map { it.data }
        pendingRequest = null
        pendingRequests = emptyList()
        deliveredRequests = emptyList()

        // 邮件发送成功，更新状态并通知 UI。
        if (success) {
            // Status, callbacks and the busy flag are reset only after the sent-box append
            // completes.
            saveSentMessages(sentData) {
                if (shouldPublishStatus) {
                    mutableStatus.postValue(MailSendStatus.Success)
                }
                shouldPublishStatus = false
                onFailurePersisted = null
                sendOperation = null
                onResult(true, null)
            }
            return
        }

        // 邮件发送失败，更新状态并通知 UI。
        saveSentMessages(sentSuccessfully.filter { it.saveToSent }.map { it.data }) {
            saveFailedMails(failedRequests, errorMessage.orEmpty()) { saved ->
                val finalErrorMessage = errorMessage.orEmpty()
                Log.w(TAG, "发送失败后的待发送保存完成: saved=$saved, requestCount=${failedRequests.size}")
                if (shouldPublishStatus) {
                    mutableStatus.postValue(MailSendStatus.Failure(finalErrorMessage, saved))
                }
                shouldPublishStatus = false
                onFailurePersisted = null
                sendOperation = null
                onResult(false, finalErrorMessage)
            }
        }
    }

    // 把已投递的普通邮件追加到发件箱。
    private fun saveSentMessages(dataList: List<ByteArray>, onCompleted: () -> Unit) {
        // With nothing to append, the code continues at once so the completion chain is never
        // stalled.
        if (dataList.isEmpty()) {
            Log.i(TAG, "跳过发件箱追加: 没有需要保存的普通邮件")
            onCompleted()
            return
        }
        Log.i(TAG, "开始追加已投递邮件到发件箱: count=${dataList.size}")
        // A false return is treated as the save not having started, so `onCompleted` is called
        // here instead.
        val accepted = MailSentManager.saveAll(dataList) { saved ->
            Log.i(TAG, "发件箱追加结束: count=${dataList.size}, saved=$saved")
            onCompleted()
        }
        if (!accepted) {
            Log.w(TAG, "发件箱追加未启动: count=${dataList.size}")
            onCompleted()
        }
    }

    private fun saveFailedMails(
        requests: List<MailSendRequest>,
        errorMessage: String,
        onCompleted: (Boolean) -> Unit,
    ) {
        // An empty list reports saved=false.
        if (requests.isEmpty()) {
            onCompleted(false)
            return
        }

        // A caller-supplied handler takes precedence, and its save is reported as true without any
        // check.
        onFailurePersisted?.let {
            it(requests, errorMessage)
            onCompleted(true)
            return
        }

        // Exceptions are caught and logged, and only a literal true result counts as saved.
        val result = runCatching {
            FailedMailManager.saveFailedRequests(requests, errorMessage)
        }
        result.exceptionOrNull()?.let { error ->
            Log.e(TAG, "保存失败邮件到本地待发送失败", error)
        }
        onCompleted(result.getOrNull() == true)
    }

    // 根据服务商选择 SMTP 认证方式：使用 OAuth 的服务商走 XOAuth2，其它走 SASLLogin。
    private fun initialAuthType(provider: EmailProvider?): Int {
        return if (provider?.usesOAuthAuthentication == true) {
            AuthType.AuthTypeXOAuth2
        } else {
            AuthType.AuthTypeSASLLogin
        }
    }

    /**
     * Drops null entries, blank mailboxes and the literal text "null" in any case, then removes
     * duplicates by lowercased mailbox, keeping the first occurrence.
     */
    private fun validRecipients(recipients: List<Address?>): List<Address> {
        return recipients
            .filterNotNull()
            .filter { address ->
                val mailbox = address.mailbox()?.trim()
                !mailbox.isNullOrEmpty() && !mailbox.equals("null", ignoreCase = true)
            }
            .distinctBy { address ->
                address.mailbox().orEmpty().lowercase()
            }
    }

    // 错误码，用于认证失败
    private const val ErrorAuthentication = 5
}
