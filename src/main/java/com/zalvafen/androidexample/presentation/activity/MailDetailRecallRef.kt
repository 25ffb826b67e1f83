package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable for recallSelectedMail; the receiver is cast on every invoke, so a wrong
 * type fails there.
 */
internal class MailDetailRecallRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "recallSelectedMail", "recallSelectedMail()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).recallSelectedMail()
    }
}
