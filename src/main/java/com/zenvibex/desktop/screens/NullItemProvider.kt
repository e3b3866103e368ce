package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumTrack

class NullItemProvider(
    private val items: List<AlbumTrack>
) : (Int) -> Any? {
    // Reads the item at the index but never provides a value.
    fun itemAtOrNull(index: Int): Any? {
        // This read still throws for an index outside items, although null is returned.
        items[index]
        return null
    }
    override fun invoke(index: Int): Any? {
        return itemAtOrNull(index)
    }
}
