/*
 * Packs a MailDetailViewModel into a one-argument callback that takes a Boolean, matching
 * descriptor "(Z)V", and forwards it to handleReadReceipt.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.handleReadReceipt].
 */
private class HandleReadReceiptFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    MailDetailViewModel::class.java,
    "handleReadReceipt",
    "handleReadReceipt(Z)V",
    0
), Function1<Boolean, Any?> {
    /**
     * The read flag reaches the view model as is, and both values take the same path here.
     */
    override fun invoke(read: Boolean) {
        (receiver as MailDetailViewModel).handleReadReceipt(read)
    }
}
