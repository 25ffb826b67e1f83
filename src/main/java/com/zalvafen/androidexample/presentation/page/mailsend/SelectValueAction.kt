/*
 * No-argument action that passes its stored value to onSelected, skipping null.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

private class SelectValueAction(
    private val value: Int?,
    private val onSelected: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        value?.let(onSelected)
    }
}
