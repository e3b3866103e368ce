/*
 * Passes each playback position in milliseconds from a flow to the controller's onPosition,
 * waiting for every call before taking the next value.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeSessionController
import kotlinx.coroutines.flow.FlowCollector

internal class PositionCollector(
    private val controller: PracticeSessionController,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        emitPosition(value)
    }

    private suspend fun emitPosition(positionMs: Long) {
        controller.onPosition(positionMs)
    }
}
