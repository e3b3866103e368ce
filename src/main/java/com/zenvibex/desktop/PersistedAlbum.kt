package com.zenvibex.desktop

/**
 * The state may be null, so an album can be persisted without an AlbumState.
 */
data class PersistedAlbum(
    val album: Album,
    val state: AlbumState?,
)
