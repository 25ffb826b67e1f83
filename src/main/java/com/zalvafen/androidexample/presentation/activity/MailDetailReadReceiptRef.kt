package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument callable for handleReadReceipt; the Boolean passed to invoke is forwarded unchanged
 * as sendReceipt.
 */
internal class MailDetailReadReceiptRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MailDetailViewModel::class.java, "handleReadReceipt", "handleReadReceipt(Z)V", 0),
    Function1<Boolean, Unit> {
    override operator fun invoke(sendReceipt: Boolean) {
        (receiver as MailDetailViewModel).handleReadReceipt(sendReceipt)
    }
}
