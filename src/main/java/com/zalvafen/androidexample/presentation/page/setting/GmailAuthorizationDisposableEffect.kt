/*
 * Cleanup returned from a Compose disposable effect: when it leaves composition, it cancels the
 * held Gmail authorization handle if there is one, then clears the shared flag that marks the
 * composition active.
 */
package com.zalvafen.androidexample.presentation.page.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.zalvafen.androidexample.data.auth.GoogleAuthManager

import java.util.concurrent.atomic.AtomicBoolean

class GmailAuthorizationDisposableEffect(
    private val isCompositionActive: AtomicBoolean,
    private val currentDeviceGmailAuthorizationHandle: State<GoogleAuthManager.AuthorizationHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        currentDeviceGmailAuthorizationHandle.value?.cancel()
        isCompositionActive.set(false)
    }
}
