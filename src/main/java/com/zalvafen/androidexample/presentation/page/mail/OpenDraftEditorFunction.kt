/*
 * Holds a detail state and a context so the page's openDraftEditor can run as a no-argument
 * callback. No receiver is bound, and the owner is the Kotlin marker class.
 */
package com.zalvafen.androidexample.presentation.page.mail

import android.content.Context
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Reference to the page's local `openDraftEditor` function, capturing the detail state and context.
 */
private class OpenDraftEditorFunction(
    private val detailState: MailDetailUiState,
    private val context: Context
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "openDraftEditor",
    "MailTwoPanePage\$openDraftEditor(Lcom/zalvafen/androidexample/presentation/viewmodel/MailDetailUiState;Landroid/content/Context;)V",
    0
), Function0<Any?> {
    override fun invoke() {
        // Both captured values are fixed at construction, so this callback does not see later
        // state changes.
        openDraftEditor(detailState, context)
    }
}
