/*
 * Removes the track at the index given at construction and reports the copied album through
 * onChange.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumDefinition

internal class ItemRemoveCallback(
    private val onChange: (AlbumDefinition) -> Unit,
    private val album: AlbumDefinition,
    private val index: Int
) : () -> Unit {
    fun removeItem() {
        // Editing a mutable copy leaves the album's own track list unchanged.
        val tracks = album.tracks.toMutableList()
        tracks.removeAt(index)
        onChange(album.copy(tracks = tracks))
    }
    override fun invoke() {
        removeItem()
    }
}
