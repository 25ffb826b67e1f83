/*
 * Packs a MailDetailViewModel into a no-argument callback whose call clears the selected mail on
 * that view model.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.clearSelectedMail].
 */
private class ClearSelectedMailFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    MailDetailViewModel::class.java,
    "clearSelectedMail",
    "clearSelectedMail()V",
    0
), Function0<Any?> {
    /**
     * The cast holds because the constructor only accepts a MailDetailViewModel as the receiver.
     */
    override fun invoke() {
        (receiver as MailDetailViewModel).clearSelectedMail()
    }
}
