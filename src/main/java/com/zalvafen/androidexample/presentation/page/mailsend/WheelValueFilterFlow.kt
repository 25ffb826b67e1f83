/*
 * Flow that re-emits the source's integers, dropping each value equal to selected.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class WheelValueFilterFlow(
    private val source: Flow<Int>,
    private val selected: Int,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { value ->
            if (value != selected) {
                collector.emit(value)
            }
        }
    }
}
