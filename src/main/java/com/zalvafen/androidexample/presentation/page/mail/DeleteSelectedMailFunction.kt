/*
 * Packs a MailDetailViewModel into a no-argument callback that deletes the selected mail. The
 * descriptor "()V" marks no parameters and no return value.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.deleteSelectedMail].
 */
private class DeleteSelectedMailFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    MailDetailViewModel::class.java,
    "deleteSelectedMail",
    "deleteSelectedMail()V",
    0
), Function0<Any?> {
    /**
     * Each call forwards to the same bound view model instance given at construction.
     */
    override fun invoke() {
        (receiver as MailDetailViewModel).deleteSelectedMail()
    }
}
