/*
 * Packs a MailDetailViewModel into a one-argument callback that downloads a single attachment.
 * Arity 1 and the descriptor naming MailAttachmentMetadata agree with the Function1 type and the
 * target method.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.downloadAttachment].
 */
private class DownloadAttachmentFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    MailDetailViewModel::class.java,
    "downloadAttachment",
    "downloadAttachment(Lcom/zalvafen/androidexample/data/mailcore/MailAttachmentMetadata;)V",
    0
), Function1<MailAttachmentMetadata, Any?> {
    /**
     * The attachment given by the caller is passed through to the view model unchanged.
     */
    override fun invoke(attachment: MailAttachmentMetadata) {
        (receiver as MailDetailViewModel).downloadAttachment(attachment)
    }
}
