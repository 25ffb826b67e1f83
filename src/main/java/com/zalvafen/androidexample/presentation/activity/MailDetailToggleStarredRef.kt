package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to toggleSelectedMailStarred; invoke takes no argument, so it carries no target
 * starred state.
 */
internal class MailDetailToggleStarredRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "toggleSelectedMailStarred", "toggleSelectedMailStarred()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).toggleSelectedMailStarred()
    }
}
