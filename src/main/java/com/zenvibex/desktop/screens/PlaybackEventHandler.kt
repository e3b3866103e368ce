/*
 * Turns player events into updates of shared UI state. An error stores the message and cancels any
 * pending auto-play. A finished track moves to the next playlist entry and marks playback as
 * pending. The engine then starts playing only when the new media reports ready. pendingPlay
 * carries the play request across the gap between choosing the index and the media loading.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenvibex.audio.platform.PlaybackEvent
import com.zenvibex.audio.platform.PlayerEngine
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackEventHandler(
    private val list: SnapshotStateList<File>,
    private val onIndex: (Int) -> Unit,
    private val engine: PlayerEngine,
    private val errorMessage: MutableState<String>,
    private val pendingPlay: MutableState<Boolean>,
    private val windowState: PlaylistWindowState,
) : FlowCollector<PlaybackEvent> {

    override suspend fun emit(value: PlaybackEvent) {
        handleEvent(value)
    }

    suspend fun handleEvent(event: PlaybackEvent) {
        when (event) {
            is PlaybackEvent.Error        -> {
                errorMessage.value = event.message
                pendingPlay.value = false
            }
            is PlaybackEvent.PlaybackEnded -> {
                // At the last entry, for example currentIndex 4 with size 5, next is 5, so nothing
                // is queued and playback stops.
                val next = windowState.currentIndex + 1
                if (next < list.size) {
                    pendingPlay.value = true
                    onIndex(next)
                }
            }
            is PlaybackEvent.MediaReady   ->
                if (pendingPlay.value) {
                    // This is cleared before play(), so a repeated MediaReady does not start
                    // playback a second time.
                    pendingPlay.value = false
                    engine.play()
                }
            else -> { }
        }
    }
}
