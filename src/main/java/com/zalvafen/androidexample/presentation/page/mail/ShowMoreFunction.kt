package com.zalvafen.androidexample.presentation.page.mail

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Reference to the page's local `showMore` function, capturing the context.
 */
private class ShowMoreFunction(
    private val context: Context
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "showMore",
    "MailTwoPanePage\$showMore(Landroid/content/Context;)V",
    0
), Function0<Any?> {
    /**
     * No receiver goes to the base class; the context is held here, so reference equality ignores
     * it.
     */
    override fun invoke() = showMore(context)
}
