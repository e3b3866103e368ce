package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumJob

internal class ItemNameCallback(
    private val callback: (String) -> Unit,
    private val item: AlbumJob,
) : () -> Unit {
    override fun invoke() {
        // Names can repeat (albumTitleFor has minute precision), so the album is passed by id.
        callback(item.album.albumId)
    }
}
