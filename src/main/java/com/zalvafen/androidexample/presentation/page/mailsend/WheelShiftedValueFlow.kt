package com.zalvafen.androidexample.presentation.page.mailsend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Index 3 emits wheelValues[5]; an index that lands past either end emits null instead of
 * throwing.
 */
private class WheelShiftedValueFlow(
    private val source: Flow<Int>,
    private val wheelValues: List<Int?>,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect { value ->
            // Value two positions after the emitted index, or null when out of range.
            collector.emit(wheelValues.getOrNull(value + 2))
        }
    }
}
