/*
 * Caches the current session in memory in front of a persistence layer, and reads storage only on
 * first access. Every write and the one-time restore run under the instance lock. Once the state
 * is Loaded, currentSession reads the volatile field without taking the lock. saveSession and
 * confirmCurrentSession update memory only after the storage write succeeds. Both clear methods
 * drop the cached session before clearing storage, so a failing clear still leaves memory signed
 * out. create returns one shared instance backed by EncryptedWMailSessionPreferences.
 */
package com.zalvafen.androidexample.data.auth

import android.content.Context

internal class WMailSessionRepository(
    private val persistence: WMailSessionPersistence,
) : WMailSessionStore {
    @Volatile
    private var sessionState: SessionState = SessionState.Uninitialized

    override fun currentSession(): WMailSession? {
        val currentState = sessionState
        if (currentState is SessionState.Loaded) {
            return currentState.session
        }

        // Falls back to the synchronized restore only while the state is still Uninitialized.
        return restoreSessionIfRequired()
    }

    @Synchronized
    override fun saveSession(session: WMailSession) {
        val normalizedSession = session.normalized()
        persistence.writeSession(normalizedSession)
        sessionState = SessionState.Loaded(normalizedSession)
    }

    @Synchronized
    override fun confirmCurrentSession(): Boolean {
        val current = loadedSessionOrRestore() ?: return false
        // An already confirmed session returns true without rewriting storage.
        if (current.isConfirmed) return true

        val confirmedSession = current.copy(isConfirmed = true)
        persistence.writeSession(confirmedSession)
        sessionState = SessionState.Loaded(confirmedSession)
        return true
    }

    @Synchronized
    override fun clearSession() {
        sessionState = SessionState.Loaded(null)
        persistence.clearSession()
    }

    @Synchronized
    override fun clearIfAccessTokenMatches(expectedToken: String): Boolean {
        val current = loadedSessionOrRestore() ?: return false
        if (current.token != expectedToken) return false

        sessionState = SessionState.Loaded(null)
        persistence.clearSession()
        return true
    }

    @Synchronized
    private fun restoreSessionIfRequired(): WMailSession? {
        // The state is checked again under the lock, so threads racing past the first check read
        // storage only once.
        val currentState = sessionState
        if (currentState is SessionState.Loaded) {
            return currentState.session
        }

        // A stored session that cannot be read is discarded.
        val restoredSession = try {
            // normalized() can throw too, so a stored blank token is treated as unreadable and
            // cleared.
            persistence.readSession()?.normalized()
        } catch (_: Exception) {
            try {
                persistence.clearSession()
            } catch (_: Exception) {
            }
            null
        }

        sessionState = SessionState.Loaded(restoredSession)
        return restoredSession
    }

    private fun loadedSessionOrRestore(): WMailSession? {
        val currentState = sessionState
        return if (currentState is SessionState.Loaded) {
            currentState.session
        } else {
            restoreSessionIfRequired()
        }
    }

    companion object {
        @Volatile
        private var instance: WMailSessionRepository? = null

        fun create(context: Context): WMailSessionRepository {
            // The volatile read skips the lock after the first creation. Holding the application
            // context keeps a short-lived context from being retained.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val sessionRepository = WMailSessionRepository(
                        persistence = EncryptedWMailSessionPreferences(context.applicationContext),
                    )
                    instance = sessionRepository
                    sessionRepository
                }
            }
        }
    }
}
