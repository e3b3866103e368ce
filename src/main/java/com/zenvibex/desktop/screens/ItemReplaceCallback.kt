/*
 * Replaces the track at a fixed index and hands onChange an album copy with the edited list.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumDefinition
import com.zenvibex.desktop.AlbumTrack

internal class ItemReplaceCallback(
    private val onChange: (AlbumDefinition) -> Unit,
    private val album: AlbumDefinition,
    private val index: Int
) : (AlbumTrack) -> Unit {
    fun replaceItem(item: AlbumTrack) {
        val tracks = album.tracks.toMutableList()
        // Setting needs an existing index, so the track count never changes.
        tracks[index] = item
        onChange(album.copy(tracks = tracks))
    }
    override fun invoke(track: AlbumTrack) {
        replaceItem(track)
    }
}
