package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable for downloadAllAttachments; the receiver must be a MailDetailViewModel or
 * invoke throws ClassCastException.
 */
internal class MailDetailDownloadAllRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "downloadAllAttachments", "downloadAllAttachments()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).downloadAllAttachments()
    }
}
