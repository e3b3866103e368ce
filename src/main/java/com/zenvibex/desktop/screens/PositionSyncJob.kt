/*
 * Connects the engine's position flow to the practice controller through a PositionCollector.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.practice.PracticeSessionController

internal class PositionSyncJob(
    private val engine: PlayerEngine,
    private val controller: PracticeSessionController,
) {
    /**
     * Suspends until the flow completes or the caller is cancelled.
     */
    suspend fun startPositionSync() {
        engine.position.collect(PositionCollector(controller))
    }
}
