/*
 * Feeds a flow of nullable strings into a Compose MutableState, keeping only text that has some
 * non-whitespace character, e.g. "A" then " " leaves "A" shown.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NonBlankStringCollector(
    private val state: MutableState<String>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        emitNonBlank(value)
    }

    // Null or blank values leave the state unchanged.
    private suspend fun emitNonBlank(value: String?) {
        // Accepted text is stored untrimmed, so " A " keeps its spaces.
        value?.takeUnless { it.isBlank() }?.let { text ->
            state.value = text
        }
    }
}
