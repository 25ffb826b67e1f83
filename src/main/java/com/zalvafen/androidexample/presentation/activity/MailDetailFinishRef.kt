package com.zalvafen.androidexample.presentation.activity

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls finish on the bound activity; a non-activity receiver throws ClassCastException.
 */
internal class MailDetailFinishRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailActivity::class.java, "finish", "finish()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailActivity).finish()
    }
}
