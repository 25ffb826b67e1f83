package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to deleteSelectedMail; invoke passes no mail, and a non-MailDetailViewModel
 * receiver throws ClassCastException.
 */
internal class MailDetailDeleteRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "deleteSelectedMail", "deleteSelectedMail()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).deleteSelectedMail()
    }
}
