/*
 * Packs a MailDetailViewModel into a no-argument callback that recalls the selected mail on that
 * view model.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.recallSelectedMail].
 */
private class RecallSelectedMailFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    MailDetailViewModel::class.java,
    "recallSelectedMail",
    "recallSelectedMail()V",
    0
), Function0<Any?> {
    /**
     * Forwards to recallSelectedMail on the bound receiver.
     */
    override fun invoke() {
        (receiver as MailDetailViewModel).recallSelectedMail()
    }
}
