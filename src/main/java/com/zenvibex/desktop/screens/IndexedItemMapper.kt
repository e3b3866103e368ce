package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumTrack

class IndexedItemMapper(
    private val transform: (index: Int, item: AlbumTrack) -> Any,
    private val items: List<AlbumTrack>
) : (Int) -> Any {
    fun mapItem(index: Int): Any {
        // items[index] throws for an index outside items; transform receives both index and item.
        return transform(index, items[index])
    }
    override fun invoke(index: Int): Any {
        return mapItem(index)
    }
}
