package com.zalvafen.androidexample.presentation.activity

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable wrapper for showMoreMessage; receiver must be a MailDetailActivity or invoke throws
 * ClassCastException.
 */
internal class MailDetailShowMoreMessageRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailActivity::class.java, "showMoreMessage", "showMoreMessage()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailActivity).showMoreMessage()
    }
}
