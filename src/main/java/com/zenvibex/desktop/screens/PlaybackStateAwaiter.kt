/*
 * Suspends until the engine's state flow emits READY or ERROR and returns that state, skipping
 * earlier states.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import kotlinx.coroutines.flow.first

internal class PlaybackStateAwaiter(
    private val engine: PlayerEngine,
) {
    suspend fun awaitReady(): PlaybackState =
        engine.state.first { it == PlaybackState.READY || it == PlaybackState.ERROR }
}
