package com.zenvibex.desktop

/**
 * The state may be null, so an album can be persisted without a JobState.
 */
data class PersistedAlbum(
    val album: AlbumDefinition,
    val state: JobState?,
)
