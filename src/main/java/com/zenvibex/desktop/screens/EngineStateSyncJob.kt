/*
 * Routes every value of the engine's state flow to the practice controller through an
 * EngineStateCollector.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.practice.PracticeSessionController

internal class EngineStateSyncJob(
    private val engine: PlayerEngine,
    private val controller: PracticeSessionController,
) {
    /**
     * Suspends until the flow completes or the calling coroutine is cancelled, so launch it in its
     * own coroutine.
     */
    suspend fun startEngineStateSync() {
        engine.state.collect(EngineStateCollector(controller))
    }
}
