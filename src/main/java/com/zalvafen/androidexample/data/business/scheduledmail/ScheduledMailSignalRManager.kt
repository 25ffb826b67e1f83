/*
 * Keeps one SignalR hub connection open for the confirmed mail session and turns its messages into
 * checked app events. The public calls only queue work on a single-threaded scope, so hubUrl,
 * connectionToken, hubConnection and the two flags change in order on one worker. connect builds
 * the hub with the session token and registers handlers for scheduled-mail and new-mail messages.
 * When the connection closes or fails to start, one retry is scheduled five seconds later.
 * Incoming events are checked against the current session's token and user id, and new-mail events
 * that pass are emitted on newMailReceivedEvents; initialize must run first, or connecting does
 * nothing.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

import android.util.Log
import com.google.gson.JsonObject
import com.zalvafen.androidexample.data.auth.WMailSessionStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * 定时邮件 SignalR 实时事件管理器。
 *
 * 登录确认成功后维护连接，接收 scheduled_mail_sent 与 new_mail_received 事件。
 */
object ScheduledMailSignalRManager {
    private const val TAG = "ScheduledMailSignalR"
    private const val SCHEDULED_MAIL_SENT_METHOD = "scheduled_mail_sent"
    private const val NEW_MAIL_RECEIVED_METHOD = "new_mail_received"
    private const val RECONNECT_DELAY_MILLIS = 5_000L

    private val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * There is no replay, so events emitted while nothing collects are lost; the one-slot buffer
     * lets a single event wait for a slow collector before emit suspends.
     */
    private val mutableNewMailReceivedEvents = MutableSharedFlow<NewMailReceivedEvent>(extraBufferCapacity = 1)
    val newMailReceivedEvents: SharedFlow<NewMailReceivedEvent> = mutableNewMailReceivedEvents.asSharedFlow()

    private lateinit var sessionStore: WMailSessionStore
    private var hubConnection: HubConnection? = null
    private var shouldConnect = false
    private var reconnectScheduled = false
    // 单线程串行处理连接状态变更
    private val connectionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private var hubUrl = ""
    private var connectionToken = ""

    @Synchronized
    fun initialize(sessionStore: WMailSessionStore) {
        // Only the first store is kept and later calls are ignored; @Synchronized keeps the check
        // and the assignment together when callers race.
        if (this::sessionStore.isInitialized) {
            return
        }
        this.sessionStore = sessionStore
    }

    fun updateHubUrl(url: String?) {
        val normalizedUrl = url?.trim().orEmpty()
        connectionScope.launch {
            // For an unchanged URL the live connection is kept and only a connect attempt is made,
            // which connect skips if the token also matches; a changed URL stops the old
            // connection first.
            if (hubUrl == normalizedUrl) {
                shouldConnect = normalizedUrl.isNotEmpty()
                if (shouldConnect) {
                    connectCurrentSessionInternal()
                }
                return@launch
            }
            hubUrl = normalizedUrl
            stopCurrentConnection()
            shouldConnect = normalizedUrl.isNotEmpty()
            if (shouldConnect) {
                connectCurrentSessionInternal()
            }
        }
    }

    fun connectCurrentSession() {
        // Nothing is queued until initialize has run.
        if (!this::sessionStore.isInitialized) {
            return
        }
        connectionScope.launch {
            connectCurrentSessionInternal()
        }
    }

    fun disconnect() {
        connectionScope.launch {
            // Clearing shouldConnect first means a pending retry or a close callback will not
            // start a new connection.
            shouldConnect = false
            reconnectScheduled = false
            stopCurrentConnection()
        }
    }

    private fun connectCurrentSessionInternal() {
        if (!this::sessionStore.isInitialized) {
            return
        }
        val session = sessionStore.currentSession()
        val accountEmail = MailSessionManager.getInstance().currentAccountEmail.trim()
        // Connects only for a confirmed session with a non-blank account email; otherwise any
        // existing connection is left as it is.
        if (session == null || !session.isConfirmed || accountEmail.isEmpty()) {
            return
        }
        connect(session.token)
    }

    private fun connect(token: String) {
        if (!shouldConnect || hubUrl.isEmpty()) {
            return
        }
        // A connection built with the same token is reused, so repeated calls don't restart it; a
        // different token stops the old one and builds a fresh one.
        if (hubConnection != null && connectionToken == token) {
            return
        }
        stopCurrentConnection()
        val connection = HubConnectionBuilder.create(hubUrl)
            .withAccessTokenProvider(Single.just(token))
            .build()
        // These fields are set before start so onConnectionClosed can match this exact connection
        // by identity.
        connectionToken = token
        hubConnection = connection

        // Each handler captures the token of this connection, so events are dropped later if the
        // session token has since changed.
        connection.on(
            SCHEDULED_MAIL_SENT_METHOD,
            { event: ScheduledMailSentEvent -> onScheduledMailSent(event, token) },
            ScheduledMailSentEvent::class.java
        )
        connection.on(
            NEW_MAIL_RECEIVED_METHOD,
            { event: JsonObject -> onNewMailReceived(event, token) },
            JsonObject::class.java
        )
        // onClosed may fire on another thread; onConnectionClosed hops back onto the connection
        // scope.
        connection.onClosed { onConnectionClosed(connection) }
        Log.i(TAG, "开始连接 SignalR: thread=${Thread.currentThread().name}")
        connection
            .start()
            .subscribe(
                { Log.i(TAG, "SignalR 连接成功: thread=${Thread.currentThread().name}") },
                { error ->
                    Log.w(TAG, "SignalR 连接失败: ${error.message}")
                    // A failed start goes through the same close path, so it also leads to a
                    // retry.
                    onConnectionClosed(connection)
                }
            )
    }

    private fun onConnectionClosed(connection: HubConnection) {
        connectionScope.launch {
            // Callbacks from a connection already replaced or stopped are ignored, so a deliberate
            // stop does not trigger a reconnect.
            if (hubConnection !== connection) {
                return@launch
            }
            hubConnection = null
            connectionToken = ""
            if (shouldConnect && hubUrl.isNotEmpty() && !reconnectScheduled) {
                scheduleReconnect()
            }
        }
    }

    private fun scheduleReconnect() {
        // This flag keeps at most one retry pending; it is only changed on the connection scope.
        if (reconnectScheduled) {
            return
        }
        reconnectScheduled = true
        // The wait runs on eventScope so the single connection worker isn't held for five seconds;
        // the retry then re-reads the session back on the connection scope.
        eventScope.launch {
            delay(RECONNECT_DELAY_MILLIS)
            connectionScope.launch {
                reconnectScheduled = false
                connectCurrentSessionInternal()
            }
        }
    }

    private fun onScheduledMailSent(event: ScheduledMailSentEvent, expectedToken: String) {
        // Events without a positive draft uid are dropped before any session check.
        if (event.draftUid <= 0) {
            return
        }
        Log.i(TAG, "收到定时邮件事件: uid=${event.draftUid}, event=${event.event}, folder=${event.folder}, taskNo=${event.taskNo}, userId=${event.userId}, thread=${Thread.currentThread().name}")
        eventScope.launch {
            val session = sessionStore.currentSession() ?: return@launch
            if (!session.isConfirmed || session.token != expectedToken) {
                return@launch
            }
            val eventUserId = event.userId
            // A missing userId is accepted, but a present one must equal the session's user id.
            if (eventUserId != null && eventUserId.toLong() != session.userId) {
                return@launch
            }
            // The event is only logged here and no draft is changed.
            Log.i(TAG, "定时邮件事件校验通过，暂不删除草稿: uid=${event.draftUid}")
        }
    }

    private fun onNewMailReceived(event: JsonObject, expectedToken: String) {
        val payload = event.toString()
        // A missing, null or non-numeric userId becomes null, which then passes the user check for
        // any session.
        val userId = runCatching { event.get("userId")?.asLong }.getOrNull()
        Log.i(TAG, "收到新邮件事件: userId=$userId, payload=$payload, thread=${Thread.currentThread().name}")
        eventScope.launch {
            val session = sessionStore.currentSession() ?: return@launch
            if (!session.isConfirmed || session.token != expectedToken) {
                return@launch
            }
            if (userId != null && userId != session.userId) {
                return@launch
            }
            mutableNewMailReceivedEvents.emit(
                NewMailReceivedEvent(
                    userId = userId,
                    payload = payload
                )
            )
            Log.i(TAG, "新邮件事件校验通过，已通知收件箱刷新: userId=$userId")
        }
    }

    private fun stopCurrentConnection() {
        // The fields are cleared before stop, so the close callback from this stop finds no match
        // and skips reconnecting; stop errors are only logged.
        val connection = hubConnection ?: return
        hubConnection = null
        connectionToken = ""
        connection
            .stop()
            .subscribe(
                {},
                { error -> Log.w(TAG, "SignalR 连接停止失败: ${error.message}") }
            )
    }
}
