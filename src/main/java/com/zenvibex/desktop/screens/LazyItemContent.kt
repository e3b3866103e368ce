package com.zenvibex.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenvibex.desktop.AlbumDefinition
import com.zenvibex.desktop.AlbumTrack

class LazyItemContent(
    private val items: List<AlbumTrack>,
    private val album: AlbumDefinition,
    private val onChange: (AlbumDefinition) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Callbacks are remembered keyed on onChange, album and index, so any change rebuilds
        // them; otherwise a row would edit an outdated album or position. The row moves by ±1, so
        // the move callback gets the target index.
        val moveTo = remember(album, onChange, index) { IndexUpdateCallback(album, onChange, index) }
        AlbumTrackRow(
            track = track,
            index = index,
            count = album.tracks.size,
            onTrackChange = remember(onChange, album, index) { ItemReplaceCallback(onChange, album, index) },
            onMove = { delta -> moveTo(index + delta) },
            onRemove = remember(onChange, album, index) { ItemRemoveCallback(onChange, album, index) }
        )
    }
}
