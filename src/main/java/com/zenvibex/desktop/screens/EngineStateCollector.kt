/*
 * Forwards each PlaybackState from a flow to the practice controller's onEngineState, one at a
 * time and in emission order, waiting for each call to finish before accepting the next.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.practice.PracticeSessionController
import kotlinx.coroutines.flow.FlowCollector

internal class EngineStateCollector(
    private val controller: PracticeSessionController,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        emitEngineState(value)
    }

    private suspend fun emitEngineState(state: PlaybackState) {
        controller.onEngineState(state)
    }
}
