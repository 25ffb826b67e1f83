/*
 * Packs a MailDetailViewModel into a no-argument callback that toggles the starred state of the
 * selected mail.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.toggleSelectedMailStarred].
 */
private class ToggleSelectedMailStarredFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    MailDetailViewModel::class.java,
    "toggleSelectedMailStarred",
    "toggleSelectedMailStarred()V",
    0
), Function0<Any?> {
    /**
     * No state is kept here, and the starred toggle is done by the view model.
     */
    override fun invoke() {
        (receiver as MailDetailViewModel).toggleSelectedMailStarred()
    }
}
