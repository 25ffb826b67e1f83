/*
 * Packs a MailDetailViewModel into a no-argument callback that toggles the read state of the
 * selected mail.
 */
package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MailDetailViewModel.toggleSelectedMailRead].
 */
private class ToggleSelectedMailReadFunction(
    receiver: MailDetailViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    MailDetailViewModel::class.java,
    "toggleSelectedMailRead",
    "toggleSelectedMailRead()V",
    0
), Function0<Any?> {
    /**
     * Each invocation forwards once, and the toggle itself is done in the view model.
     */
    override fun invoke() {
        (receiver as MailDetailViewModel).toggleSelectedMailRead()
    }
}
