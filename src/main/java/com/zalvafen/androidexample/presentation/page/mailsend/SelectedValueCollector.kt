/*
 * Flow collector that passes each emitted integer straight to the onSelected callback, unchanged.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import kotlinx.coroutines.flow.FlowCollector

private class SelectedValueCollector(
    private val onSelected: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onSelected(value)
    }
}
