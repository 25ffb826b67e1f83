/*
 * Packs a MailDetailViewModel into a no-argument callback that downloads all attachments. The
 * superclass records the receiver, owner class, method name and descriptor.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.downloadAllAttachments].
 */
private class DownloadAllAttachmentsFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    MailDetailViewModel::class.java,
    "downloadAllAttachments",
    "downloadAllAttachments()V",
    0
), Function0<Any?> {
    /**
     * Reads the receiver stored by the superclass and forwards the call to it.
     */
    override fun invoke() {
        (receiver as MailDetailViewModel).downloadAllAttachments()
    }
}
