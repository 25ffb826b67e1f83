package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to toggleSelectedMailRead; invoke takes no argument, so it carries no target read
 * state.
 */
internal class MailDetailToggleReadRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "toggleSelectedMailRead", "toggleSelectedMailRead()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).toggleSelectedMailRead()
    }
}
