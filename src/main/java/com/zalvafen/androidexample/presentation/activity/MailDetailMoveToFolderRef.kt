package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument callable for moveSelectedMailToFolder. The folder string passes through unchanged,
 * and receiver must be a MailDetailViewModel.
 */
internal class MailDetailMoveToFolderRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MailDetailViewModel::class.java, "moveSelectedMailToFolder", "moveSelectedMailToFolder(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override operator fun invoke(folder: String) {
        (receiver as MailDetailViewModel).moveSelectedMailToFolder(folder)
    }
}
