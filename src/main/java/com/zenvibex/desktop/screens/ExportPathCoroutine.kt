/*
 * Toggles playback of one album track: the store maps the album and index to a file, whose
 * absolute path is passed to the player's toggle.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumJob
import com.zenvibex.desktop.AlbumStore
import com.zenvibex.desktop.SingleTrackPlayer
import kotlinx.coroutines.CoroutineScope

internal class ExportPathCoroutine(
    private val player: SingleTrackPlayer,
    private val store: AlbumStore,
    private val item: AlbumJob,
    private val index: Int,
) {
    suspend fun runSuspended(scope: CoroutineScope) {
        val path = store.trackWavFile(item.album, index).absolutePath
        player.toggle(path)
    }
}
