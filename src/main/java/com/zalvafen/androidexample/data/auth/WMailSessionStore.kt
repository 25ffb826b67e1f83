/*
 * Defines session access used by the bearer interceptor and implemented by WMailSessionRepository.
 */
package com.zalvafen.androidexample.data.auth

interface WMailSessionStore {
    fun currentSession(): WMailSession?

    fun saveSession(session: WMailSession)

    fun confirmCurrentSession(): Boolean

    fun clearSession()

    fun clearIfAccessTokenMatches(expectedToken: String): Boolean
}
