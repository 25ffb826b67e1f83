/*
 * Tells a session never read from storage apart from a loaded one, where Loaded(null) means no
 * session.
 */
package com.zalvafen.androidexample.data.auth

internal sealed interface SessionState {
    data object Uninitialized : SessionState

    data class Loaded(val session: WMailSession?) : SessionState
}
