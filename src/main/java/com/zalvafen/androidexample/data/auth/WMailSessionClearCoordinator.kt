/*
 * Runs key deletion, then preference removal, counting a throw as false. It throws
 * IllegalStateException only when neither step succeeded.
 */
package com.zalvafen.androidexample.data.auth

internal object WMailSessionClearCoordinator {
    fun clear(
        deleteKey: () -> Boolean,
        removePreferences: () -> Boolean,
    ) {
        val keyDeleted = attempt(deleteKey)
        val preferencesRemoved = attempt(removePreferences)

        check(keyDeleted || preferencesRemoved)
    }

    private fun attempt(action: () -> Boolean): Boolean {
        return try {
            action()
        } catch (_: Exception) {
            false
        }
    }
}
