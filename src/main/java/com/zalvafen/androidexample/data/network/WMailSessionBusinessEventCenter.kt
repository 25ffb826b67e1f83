/*
 * Maps server result codes to session business events and keeps at most one pending event in a
 * StateFlow for observers. Callers supply the session checker through initialize, post codes
 * through publishIfRequired, and clear the handled event through acknowledge.
 */
package com.zalvafen.androidexample.data.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WMailSessionBusinessEventCenter {
    const val CODE_SESSION_EXPIRED = 4
    const val CODE_ACCOUNT_DISABLED = 10
    const val CODE_KICKED_BY_OTHER = 28
    const val CODE_ACCOUNT_CANCELLED = 87
    const val CODE_SERVICE_EXPIRED = 171
    const val CODE_ACCOUNT_INFO_MODIFIED = 172
    const val CODE_ACCOUNT_BOUND_BY_OTHER = 128

    private val mutablePendingEvent = MutableStateFlow<WMailSessionBusinessEvent?>(null)
    val pendingEvent: StateFlow<WMailSessionBusinessEvent?> = mutablePendingEvent.asStateFlow()

    /**
     * Volatile so a checker set on one thread is seen by callers on others; the default returns
     * false, so nothing is published before initialize.
     */
    @Volatile
    private var hasActiveSession: () -> Boolean = { false }

    fun initialize(sessionChecker: () -> Boolean) {
        hasActiveSession = sessionChecker
    }

    fun publishIfRequired(code: Int) {
        val event = eventFor(code) ?: return
        // A failing session checker counts as no active session.
        val isSessionActive = runCatching { hasActiveSession() }.getOrDefault(false)
        // The first event wins: for example, code 28 arriving while the code 4 event is still
        // pending is dropped until that event is acknowledged.
        if (mutablePendingEvent.value == null && isSessionActive) {
            mutablePendingEvent.compareAndSet(expect = null, update = event)
        }
    }

    fun acknowledge(event: WMailSessionBusinessEvent) {
        // Clears only when the pending value still equals the given event, so acknowledging a
        // stale event cannot clear a different pending one.
        mutablePendingEvent.compareAndSet(expect = event, update = null)
    }

    fun handles(code: Int): Boolean = eventFor(code) != null

    /**
     * Unknown codes give null, which makes publishIfRequired return early and handles return
     * false.
     */
    private fun eventFor(code: Int): WMailSessionBusinessEvent? = when (code) {
        CODE_SESSION_EXPIRED -> WMailSessionBusinessEvent(
            code = code,
            messageKey = "login.session.expired",
            forcesLogout = true,
        )
        // These codes build their key from the code itself, for example 87 gives "E87".
        CODE_ACCOUNT_DISABLED,
        CODE_KICKED_BY_OTHER,
        CODE_ACCOUNT_CANCELLED,
        CODE_SERVICE_EXPIRED,
        CODE_ACCOUNT_INFO_MODIFIED -> WMailSessionBusinessEvent(
            code = code,
            messageKey = "E$code",
            forcesLogout = true,
        )
        // Shown to the user but does not force logout.
        CODE_ACCOUNT_BOUND_BY_OTHER -> WMailSessionBusinessEvent(
            code = code,
            messageKey = "E$code",
            forcesLogout = false,
        )
        else -> null
    }
}
