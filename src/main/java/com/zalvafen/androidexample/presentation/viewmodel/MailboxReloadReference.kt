/*
 * Wraps the view model's loadMailbox as a no-argument function object.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// MailListViewModel.loadMailbox 的函数引用
private class MailboxReloadReference(receiver: Any) : FunctionReferenceImpl(0, receiver, MailListViewModel::class.java, "loadMailbox", "loadMailbox()V", 0), Function0<Any?> {
    /**
     * Casting fails if the receiver is not a MailListViewModel.
     */
    override fun invoke() {
        (receiver as MailListViewModel).loadMailbox()
    }
}
