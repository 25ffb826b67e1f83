package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to downloadAttachment. The metadata passed to invoke goes straight through, and
 * the receiver is cast to MailDetailViewModel each call.
 */
internal class MailDetailDownloadAttachmentRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MailDetailViewModel::class.java, "downloadAttachment", "downloadAttachment(Lcom/zalvafen/androidexample/data/mailcore/MailAttachmentMetadata;)V", 0),
    Function1<MailAttachmentMetadata, Unit> {
    override operator fun invoke(p0: MailAttachmentMetadata) {
        (receiver as MailDetailViewModel).downloadAttachment(p0)
    }
}
