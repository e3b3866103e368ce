package com.zenvibex.desktop.screens

import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.model.Song
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Undo a removal: clear the removed flag and, if the file still exists and isn't in the shared
 *  playlist yet, re-add it there and save the playlist. */
internal fun CoroutineScope.restoreSongToPlaylist(
    repository: MusicRepository,
    song: Song,
    playlistState: PlaylistWindowState,
) {
    launch {
        // The removed flag is cleared even when the file no longer exists.
        repository.setSongRemoved(song.id, false)
        val file = File(song.filePath)
        // Matching by absolute path string keeps the same file from being added to the playlist
        // twice.
        if (file.exists() && playlistState.playlist.none { it.absolutePath == song.filePath }) {
            playlistState.playlist.add(file)
            playlistState.saveToDisk()
        }
    }
}
