/*
 * Moves one album track to a new position and reports the copied album through onChange.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumDefinition

internal class IndexUpdateCallback(
    private val album: AlbumDefinition,
    private val onChange: (AlbumDefinition) -> Unit,
    private val fromIndex: Int
) : (Int) -> Unit {
    fun updateIndex(newIndex: Int) {
        val tracks = album.tracks.toMutableList()
        // Removal comes first, so newIndex counts positions in the shortened list: moving 0 to 2
        // turns [a,b,c] into [b,c,a].
        tracks.add(newIndex, tracks.removeAt(fromIndex))
        onChange(album.copy(tracks = tracks))
    }
    override fun invoke(newIndex: Int) {
        updateIndex(newIndex)
    }
}
