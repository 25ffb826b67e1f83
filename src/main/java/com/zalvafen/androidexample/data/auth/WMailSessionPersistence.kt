/*
 * Reads, writes and clears the stored session on behalf of WMailSessionRepository.
 */
package com.zalvafen.androidexample.data.auth

internal interface WMailSessionPersistence {
    fun readSession(): WMailSession?

    fun writeSession(session: WMailSession)

    fun clearSession()
}
