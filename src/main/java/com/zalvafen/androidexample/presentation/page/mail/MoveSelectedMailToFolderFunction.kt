/*
 * Packs a MailDetailViewModel into a one-argument callback that moves the selected mail to the
 * folder named by its String argument, as descriptor "(Ljava/lang/String;)V" states.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.moveSelectedMailToFolder].
 */
private class MoveSelectedMailToFolderFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    MailDetailViewModel::class.java,
    "moveSelectedMailToFolder",
    "moveSelectedMailToFolder(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    /**
     * The folder string is forwarded without checks, so an empty name reaches the view model too.
     */
    override fun invoke(folder: String) {
        (receiver as MailDetailViewModel).moveSelectedMailToFolder(folder)
    }
}
