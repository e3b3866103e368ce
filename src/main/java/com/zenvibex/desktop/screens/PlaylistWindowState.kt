/*
 * Keeps the playlist window's state: files, selected index, visibility flags, ready paths and
 * per-path preprocess entries, all in Compose snapshot state, so the UI redraws when any of them
 * change. Window actions go through nullable callbacks that the owner sets.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvibex.desktop.PreprocessEntry
import java.io.File

class PlaylistWindowState {
    val playlist = mutableStateListOf<File>()
    var currentIndex by mutableStateOf(-1)
    var windowVisible by mutableStateOf(false)
    val readyPaths = mutableStateListOf<String>()
    val preprocessEntries = mutableStateMapOf<String, PreprocessEntry>()
    var showTaskCenter by mutableStateOf(false)

    /**
     * These stay null until the owner assigns them, so callers must null-check before invoking.
     */
    var onItemPlay: ((Int) -> Unit)? = null
    var onMoveUp: ((Int) -> Unit)? = null
    var onMoveDown: ((Int) -> Unit)? = null
    var onRemove: ((Int) -> Unit)? = null
    var onRemoveOrDelete: ((Int) -> Unit)? = null
    var onManagePreprocess: (() -> Unit)? = null
    var onAddFile: (() -> Unit)? = null
    var onAddFolder: (() -> Unit)? = null
    var onClear: (() -> Unit)? = null

    // Only restores the saved playlist when nothing has been loaded yet.
    fun loadFromDisk() {
        if (playlist.isNotEmpty()) return
        val (savedFiles, savedIndex) = PlaylistStorage.load()
        playlist.addAll(savedFiles)
        currentIndex = savedIndex
    }

    fun saveToDisk() {
        // toList() hands storage a snapshot, so later edits to the observable list do not change
        // what is written.
        PlaylistStorage.save(playlist.toList(), currentIndex)
    }
}
