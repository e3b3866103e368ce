package com.zenvibex.desktop.screens

import com.zenvibex.desktop.AlbumJob

internal class ItemNameCallback(
    private val callback: (String) -> Unit,
    private val item: AlbumJob,
) : () -> Unit {
    override fun invoke() {
        // The album name is read from item.album on each invocation, not captured when this
        // callback is built.
        callback(item.album.name)
    }
}
