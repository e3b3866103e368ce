/*
 * Connects the player engine's event stream to a PlaybackEventHandler that shares this collector's
 * playlist, index callback and UI state holders.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenvibex.audio.platform.PlayerEngine
import java.io.File

internal class PlaybackEventCollector(
    private val engine: PlayerEngine,
    private val list: SnapshotStateList<File>,
    private val onIndex: (Int) -> Unit,
    private val errorMessage: MutableState<String>,
    private val pendingPlay: MutableState<Boolean>,
    private val windowState: PlaylistWindowState,
) {
    /**
     * The return type is Nothing because collecting this flow never ends normally, only by
     * cancellation or an exception, so run it in a coroutine that owns its lifetime.
     */
    suspend operator fun invoke(): Nothing = engine.events.collect(
        PlaybackEventHandler(list, onIndex, engine, errorMessage, pendingPlay, windowState)
    )
}
